package net.dalsalix.mc.utils;

/**
 * Base64 as the SDK uses it for ids: standard alphabet, padded, on a single line.
 */
public class Base64 {

    public static String encodeToString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
