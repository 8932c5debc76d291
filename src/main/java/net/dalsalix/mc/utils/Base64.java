package net.dalsalix.mc.utils;

/**
 * Base64 as the SDK uses it for ids: standard alphabet, padded, on a single line.
 */
public class Base64 {

    public static String encodeToString(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
    }
}
