/*
 * Scans for BLE advertisements with the adapter's startLeScan/stopLeScan pair. Each scan record
 * that has bytes is passed to the caller's ScanResultCallback as a GenericScanResultImpl tagged
 * AllMatches. The scanCallback field ties start and stop together: starting stops and replaces any
 * earlier listener, and stopping hands that same listener back to the adapter.
 */
package net.dalsalix.mc.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import net.dalsalix.mc.utils.Log;

/**
 * Implementation of {@link AndroidBleScanner} using the API level 18 "startLeScan" feature.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AndroidJellyBeanBleScanner extends AndroidBleScanner {
    private static final String TAG = AndroidJellyBeanBleScanner.class.getSimpleName();
    /**
     * Listener registered by the latest start, kept so stopScanInner can pass the same instance to
     * stopLeScan; null before the first start.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;

    public AndroidJellyBeanBleScanner(Context context,
                                      BluetoothManager bluetoothManager) {
        super(context, bluetoothManager);
    }

    @Override
    @RequiresPermission(allOf = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT })
    protected void startScanInner(BleScanner.ScanResultCallback callback) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // With no adapter, the start is silently skipped and the caller's callback never fires.
        if (adapter == null) {
            return;
        }

        // A second start stops the previous listener first, so at most one listener is registered
        // with the adapter at a time.
        if (scanCallback != null) {
            stopScanInner();
            scanCallback = null;
        }

        scanCallback = (device, rssi, scanRecord) -> {
            // Records with no bytes are dropped, so the caller only receives results that carry
            // advertisement data.
            if (scanRecord == null || scanRecord.length == 0) {
                return;
            }

            callback.onScanResult(
                    new GenericScanResultImpl(device.getAddress(), rssi, scanRecord),
                    BleScanner.CallbackType.AllMatches);
        };

        adapter.startLeScan(scanCallback);
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    protected void stopScanInner() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            return;
        }

        // Stop failures are only logged, so callers never see an exception from stopping.
        try {
            adapter.stopLeScan(scanCallback);
        }
        catch (Exception ex) {
            Log.d(TAG, "Couldn't stop scanning.", ex);
        }
    }
}
