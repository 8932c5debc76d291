package net.dalsalix.mc.ble;

import com.zallevo.mobile.utils.ObserverRegistration;

/**
 * Scans for BLE devices and reports what it sees until the returned registration is closed.
 */
public interface BleScanner
{
    enum CallbackType
    {
        /**
         * The result is reported again for every advertisement seen.
         */
        AllMatches,

        /**
         * The result is reported once; the loss of the device is reported through onDeviceLost.
         */
        FirstAndLastMatch
    }

    interface ScanResultCallback
    {
        void onScanResult(GenericScanResult scanResult, CallbackType callbackType);

        void onDeviceLost(String deviceAddress);
    }

    ObserverRegistration scan(ScanResultCallback callback);
}
