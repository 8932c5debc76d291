/*
 * Holds one sighting of a lock as three immutable values: its physical lock id, the Bluetooth
 * address it was seen at, and the signal strength of that sighting.
 */
package com.zallevo.mobile.model;

import java.util.Date;

/**
 * One sighting of a lock: where it was seen and how strong.
 */
public class BleLock {
    private final String physicalLockId;
    private final String bluetoothAddress;
    /**
     * The signal strength as given to the constructor; no range or unit is checked here.
     */
    private final int rssi;

    public BleLock(byte[] lockId, String physicalLockId, String bluetoothAddress, Date lastSeen, int rssi) {
        this.physicalLockId = physicalLockId;
        this.bluetoothAddress = bluetoothAddress;
        this.rssi = rssi;
    }

    public String getPhysicalLockId() {
        return physicalLockId;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public int getRssi() {
        return rssi;
    }
}
