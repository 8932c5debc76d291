/*
 * Each add call appends, at the same index, a scan filter and a GATT service config for the
 * 128-bit service UUID, plus an AD type and a little-endian UUID for the parser. The parser relies
 * on adTypes and uuidPrefixes staying aligned by index, which add keeps by appending to all four
 * lists together. build() copies the lists, so formats added later do not change a format already
 * built.
 */
package com.zallevo.mobile.ble;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.ble.BleUuidUtils;
import net.dalsalix.util.BitConverter;

/**
 * Collects the advertising formats to scan for.
 */
public class TapkeyBleAdvertisingFormatBuilder {
    private final List<ScanFilter> scanFilters = new ArrayList<>();
    private final List<TapkeyBleGattServiceConfig> gattServiceConfigs = new ArrayList<>();
    private final List<Integer> adTypes = new ArrayList<>();
    private final List<byte[]> uuidPrefixes = new ArrayList<>();

    /**
     * Format V1: service data for the given 128-bit service UUID.
     */
    public TapkeyBleAdvertisingFormatBuilder addV1Format(String serviceUuid) {
        // The UUID bytes are reversed into the little-endian order in which the parser compares
        // them with advertising data.
        return add(BleUuidUtils.expandTo128BitUuid(serviceUuid),
                TapkeyBleAdvertisingParser.AD_TYPE_SERVICE_DATA_128_BIT,
                reverse(BleUuidUtils.getBytes(serviceUuid)));
    }

    /**
     * Format V2: service data for the given 16-bit service id.
     */
    public TapkeyBleAdvertisingFormatBuilder addV2Format(int serviceId) {
        // For V2 the parser matches only the two bytes of the 16-bit id, while the scan filter and
        // GATT config use its 128-bit expansion.
        return add(BleUuidUtils.expandTo128BitUuid(serviceId),
                TapkeyBleAdvertisingParser.AD_TYPE_SERVICE_DATA_16_BIT,
                BitConverter.GetUInt16Bytes(serviceId));
    }

    private TapkeyBleAdvertisingFormatBuilder add(String serviceUuid, int adType, byte[] uuidLittleEndian) {
        scanFilters.add(new ScanFilter(serviceUuid));
        gattServiceConfigs.add(new TapkeyBleGattServiceConfig(serviceUuid));
        adTypes.add(adType);
        uuidPrefixes.add(uuidLittleEndian);
        return this;
    }

    private static byte[] reverse(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            result[i] = bytes[bytes.length - 1 - i];
        return result;
    }

    public TapkeyBleAdvertisingFormat build() {
        return new TapkeyBleAdvertisingFormat(
                new ArrayList<>(scanFilters),
                new TapkeyBleAdvertisingParser(new ArrayList<>(adTypes), new ArrayList<>(uuidPrefixes)),
                new ArrayList<>(gattServiceConfigs));
    }
}
