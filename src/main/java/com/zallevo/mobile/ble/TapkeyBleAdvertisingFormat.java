package com.zallevo.mobile.ble;

import java.util.List;

/**
 * The advertising formats of the locks to look for: the scan filters that find them, the parser
 * that reads their advertisements, and the GATT services they offer.
 */
public class TapkeyBleAdvertisingFormat {
    private final List<ScanFilter> scanFilters;
    private final TapkeyBleAdvertisingParser advertisingParser;
    private final List<TapkeyBleGattServiceConfig> gattServiceConfigs;

    TapkeyBleAdvertisingFormat(List<ScanFilter> scanFilters, TapkeyBleAdvertisingParser advertisingParser,
                               List<TapkeyBleGattServiceConfig> gattServiceConfigs) {
        this.scanFilters = scanFilters;
        this.advertisingParser = advertisingParser;
        this.gattServiceConfigs = gattServiceConfigs;
    }

    public List<ScanFilter> getScanFilters() {
        return scanFilters;
    }

    public TapkeyBleAdvertisingParser getAdvertisingParser() {
        return advertisingParser;
    }

    /**
     * One per format, in the order they were added.
     */
    public List<TapkeyBleGattServiceConfig> getGattServiceConfigs() {
        return gattServiceConfigs;
    }
}
