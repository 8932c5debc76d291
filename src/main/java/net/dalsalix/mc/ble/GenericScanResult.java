package net.dalsalix.mc.ble;

/**
 * One advertisement seen while scanning.
 */
public interface GenericScanResult
{
    String getAddress();

    int getRssi();

    /**
     * The raw advertising data (scan record) as received.
     */
    byte[] getAdvertisingData();
}
