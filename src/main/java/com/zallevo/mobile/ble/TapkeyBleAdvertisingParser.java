package com.zallevo.mobile.ble;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the lock id out of advertising data. The data is a sequence of AD structures (length,
 * type, data). A lock advertises one service data structure for its format's service UUID:
 * V1 is type 0x21 with the 128-bit UUID, V2 type 0x16 with the 16-bit id, the UUID little-endian
 * as usual in advertising, followed by the lock id.
 */
public class TapkeyBleAdvertisingParser {
    static final int AD_TYPE_SERVICE_DATA_16_BIT = 0x16;
    static final int AD_TYPE_SERVICE_DATA_128_BIT = 0x21;

    private final List<Integer> adTypes;
    private final List<byte[]> uuidPrefixes;

    /**
     * Entry i of both lists is one format: its AD type and its UUID, little-endian.
     */
    TapkeyBleAdvertisingParser(List<Integer> adTypes, List<byte[]> uuidPrefixes) {
        this.adTypes = adTypes;
        this.uuidPrefixes = uuidPrefixes;
    }

    /**
     * Returns null if the data holds no service data of a known format with a lock id, or is
     * malformed.
     */
    public TapkeyAdvertisingData parseAdvertisingData(byte[] advertisingData) {
        int pos = 0;
        while (pos < advertisingData.length) {
            int length = advertisingData[pos] & 0xFF;
            // A zero length ends the significant part; the rest is padding.
            if (length == 0 || pos + 1 + length > advertisingData.length)
                return null;

            int type = advertisingData[pos + 1] & 0xFF;
            int dataStart = pos + 2;
            int dataEnd = pos + 1 + length;

            for (int i = 0; i < adTypes.size(); i++) {
                byte[] uuid = uuidPrefixes.get(i);
                if (adTypes.get(i) == type
                        && dataEnd - dataStart > uuid.length
                        && Arrays.equals(uuid, Arrays.copyOfRange(advertisingData, dataStart, dataStart + uuid.length))) {
                    return new TapkeyAdvertisingData(
                            Arrays.copyOfRange(advertisingData, dataStart + uuid.length, dataEnd));
                }
            }

            pos = dataEnd;
        }
        return null;
    }
}
