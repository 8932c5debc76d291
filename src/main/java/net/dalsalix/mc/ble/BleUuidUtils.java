package net.dalsalix.mc.ble;

import net.dalsalix.mc.tlcp.codec.CodecUtils;

/**
 * Helpers for dealing with UUID expansion to BLE 128 bit representations.
 */
public class BleUuidUtils {

    private static final String BLE_GATT_BASE_UUID =
            "0000xxxx-0000-1000-8000-00805F9B34FB";

    /**
     * Expands a 16bit value to a BLE 128 bit UUID.
     *
     * @param uuid The 16 bit UUID.
     * @return The UUID string.
     */
    public static String expandTo128BitUuid(int uuid) {
        // Example: 10 becomes "000A" and then "0000000A-0000-1000-8000-00805F9B34FB".
        return expandTo128BitUuid(toString(uuid));
    }

    /**
     * Expands a 16 bit UUID string to a BLE 128 bit UUID; 128 bit UUID strings are returned unchanged.
     */
    public static String expandTo128BitUuid(String uuid) {
        if (uuid == null) {
            throw new NullPointerException();
        }

        // Only the length is checked. A 36-character string is returned as it is without
        // validating its format, and any length other than 4 or 36 is rejected.
        switch (uuid.length()) {
            case 4:
                return expand16BitTo128BitUuid(
                        BLE_GATT_BASE_UUID,
                        uuid);
            case 36:
                return uuid;
            default:
                throw new IllegalArgumentException();
        }

    }

    /**
     * Expands a 16 bit UUID string to a 128 bit UUID string using the
     * specified base UUID.
     *
     * @param baseUuid The base UUID.
     * @param uuid     The 16 bit UUID.
     * @return The UUID string.
     */
    public static String expand16BitTo128BitUuid(String baseUuid, String uuid) {
        if (uuid == null) {
            throw new NullPointerException();
        }

        if (uuid.length()  != 4) {
            throw new IllegalArgumentException();
        }

        // Replaces characters 4 to 7 of baseUuid, which hold the "xxxx" placeholder in the default
        // base, so baseUuid needs at least 8 characters. The case of uuid is kept: "abcd" yields
        // "0000abcd-0000-1000-8000-00805F9B34FB".
        return baseUuid.substring(0, 4) + uuid + baseUuid.substring(8);
    }


    /**
     * Returns the bytes of the 128 bit UUID
     */
    public static byte[] getBytes(String uuid) {
        // A null uuid throws NullPointerException here. After the hyphens are removed, exactly 32
        // hex digits must remain, which give 16 bytes.
        String hexUuid = uuid.replace("-", "");

        if (hexUuid.length() != 32) {
            throw new IllegalArgumentException();
        }

        return CodecUtils.parseFromHex(hexUuid);
    }

    public static String toString(int uuid)
    {
        if (uuid < 0 || uuid > 65535) {
            throw new IllegalArgumentException();
        }
        // Zero-padded to four uppercase hex digits, so 255 becomes "00FF".
        return String.format("%1$04X", uuid);
    }
}
