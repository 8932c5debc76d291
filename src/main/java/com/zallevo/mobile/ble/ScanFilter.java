package com.zallevo.mobile.ble;

/**
 * Matches advertisements that carry service data for the given service UUID.
 */
public class ScanFilter {
    private final String serviceDataUuid;

    public ScanFilter(String serviceDataUuid) {
        this.serviceDataUuid = serviceDataUuid;
    }

    /**
     * The 128-bit UUID string of the service whose data an advertisement must carry.
     */
    public String getServiceDataUuid() {
        return serviceDataUuid;
    }
}
