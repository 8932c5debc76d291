package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.nfc.Utils;

public class CodecUtils
{
    /**
     * Upper-case hex, two digits per byte; "null" for null, as the log lines that use it expect.
     */
    public static String toHex(byte[] value)
    {
        return value == null ? "null" : Utils.bytesToHexString(value);
    }

    /**
     * Parses an even number of hex digits of either case.
     */
    public static byte[] parseFromHex(String hex)
    {
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("Odd number of hex digits.");
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("Not a hex digit in " + hex);
            result[i] = (byte)((high << 4) | low);
        }
        return result;
    }
}
