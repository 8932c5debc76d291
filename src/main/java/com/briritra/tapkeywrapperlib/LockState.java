package com.briritra.tapkeywrapperlib;

/**
 * The public state a lock reports without keys: its manufacturer, firmware type and firmware
 * version.
 */
public class LockState {

    private final int manufacturerId;
    private final int fwType;
    private final int fwVersion;

    public LockState(int manufacturerId, int fwType, int fwVersion) {
        this.manufacturerId = manufacturerId;
        this.fwType = fwType;
        this.fwVersion = fwVersion;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public int getFwType() {
        return fwType;
    }

    public int getFwVersion() {
        return fwVersion;
    }
}
