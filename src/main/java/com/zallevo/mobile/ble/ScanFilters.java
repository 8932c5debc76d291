package com.zallevo.mobile.ble;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

public class ScanFilters {

    /**
     * Converts the filters to Android's.
     */
    public static List<android.bluetooth.le.ScanFilter> getAndroidScanFilters(List<ScanFilter> scanFilters) {
        List<android.bluetooth.le.ScanFilter> result = new ArrayList<>(scanFilters.size());
        for (ScanFilter scanFilter : scanFilters) {
            // Empty data matches any service data for the UUID.
            result.add(new android.bluetooth.le.ScanFilter.Builder()
                    .setServiceData(ParcelUuid.fromString(scanFilter.getServiceDataUuid()), new byte[0])
                    .build());
        }
        return result;
    }
}
