/*
 * Byte-array helpers for hex formatting, copying, in-place XOR and concatenation.
 */
package net.dalsalix.nfc;

import java.io.ByteArrayOutputStream;

public class Utils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex digits, two per byte, without separators.
     */
    public static String bytesToHexString(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift keeps the sign, so the mask keeps only the high nibble, e.g. byte 0xA5
            // (-91) gives A, then 5.
            result[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            result[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(result);
    }

    /**
     * Both copyBytes overloads copy the same way; they differ only in whether length comes before
     * or after the destination.
     */
    public static void copyBytes(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }

    public static void copyBytes(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }

    /**
     * XORs b into a, in place, over the length of b.
     */
    public static void xorIp(byte[] a, byte[] b) {
        // a must be at least as long as b; bytes of a beyond b's length stay unchanged.
        for (int i = 0; i < b.length; i++) {
            a[i] ^= b[i];
        }
    }

    public static byte[] concatBytes(byte[]... parts) {
        // A null part throws; empty parts add nothing.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
