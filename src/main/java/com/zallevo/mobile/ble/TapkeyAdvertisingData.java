package com.zallevo.mobile.ble;

/**
 * What a lock's advertisement tells about it.
 */
public class TapkeyAdvertisingData {
    private final byte[] lockId;

    public TapkeyAdvertisingData(byte[] lockId) {
        this.lockId = lockId;
    }

    public byte[] getLockId() {
        return lockId;
    }
}
