package net.dalsalix.mc.ble;

import com.zallevo.mobile.ble.ScanFilter;
import com.zallevo.mobile.utils.Observable;

import java.util.List;

/**
 * The platform's Bluetooth: scanning, devices, and the adapter's state.
 */
public interface BluetoothStack
{
    enum BluetoothState
    {
        /** The platform has no BLE support. */
        Absent,
        /** There is no adapter, or it is switched off. */
        Disabled,
        Enabled
    }

    /**
     * Returns null when no scanner can be built.
     */
    BleScanner buildBleScanner(List<ScanFilter> scanFilters);

    boolean canNavigateToBluetoothSettings();

    /**
     * Returns null when no adapter is available.
     */
    GenericAsyncBluetoothDevice getBluetoothDevice(String deviceIdentifier);

    BluetoothState getBluetoothState();

    boolean isBleScanPermissionRequiredForScanning();

    boolean isLocationPermissionRequiredForScanning();

    void navigateToBluetoothSettings();

    Observable<BluetoothState> observerBluetoothState();
}
