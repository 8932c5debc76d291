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
     * Parses hex digits of either case, two per byte.
     */
    public static byte[] parseFromHex(String hex)
    {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte)((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        return result;
    }
}
