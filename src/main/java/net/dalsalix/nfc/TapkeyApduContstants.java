package net.dalsalix.nfc;

/**
 * Response APDUs of the lock's own command space (CLA 0x74), distinct from ISO 7816 status words.
 */
public final class TapkeyApduContstants {

    /**
     * Answer of a tag that needs more time; the reader answers with the WTX answer command.
     */
    public static final byte[] WTX_RequestWtxResponse = new byte[] { 0x74, 0x57 };

    /**
     * Answer of a tag ending a reverse connection.
     */
    public static final byte[] Response_UnreverseConnection = new byte[] { 0x74, 0x55 };
}
