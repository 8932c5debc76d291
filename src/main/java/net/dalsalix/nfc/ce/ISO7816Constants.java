/*
 * Two status words, SW1 then SW2, one for success and one for an unsupported instruction.
 */
package net.dalsalix.nfc.ce;

/**
 * ISO 7816-4 status words.
 */
public final class ISO7816Constants {

    public static final byte[] SW_NO_ERROR = new byte[] { (byte) 0x90, 0x00 };

    public static final byte[] SW_INS_NOT_SUPPORTED = new byte[] { 0x6D, 0x00 };
}
