/*
 * Scans for Bluetooth LE advertisements with the platform BluetoothLeScanner in low-latency mode,
 * using the configured filters converted to platform filters. startScanInner checks the runtime
 * permissions the running Android version demands, stops any scan still in progress and starts a
 * new one. Its callback turns platform results into GenericScanResultImpl values for the
 * ScanResultCallback. Devices reported through a first-match callback are remembered until a
 * match-lost callback arrives, and stopScanInner reports the devices still remembered as lost
 * before stopping the platform scan, so found and lost reports stay paired.
 */
package net.dalsalix.mc.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

import com.zallevo.mobile.ble.ScanFilter;
import com.zallevo.mobile.ble.ScanFilters;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.utils.Log;

/**
 * BluetoothLeScanner and ScanSettings exist only from API 21.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class AndroidDefaultBleScanner extends AndroidBleScanner {
    private static final String TAG = "AndroidDefaultBleScanner";
    private static boolean DEBUG = false;

    // Default android implementation scan callback
    private ScanCallback scanCallback;
    private final List<ScanFilter> scanFilters;
    /**
     * Maps each device address to the callback that saw its first match; filled on FIRST_MATCH and
     * emptied by MATCH_LOST and by stopScanInner. A repeated first match for one address
     * overwrites the entry.
     */
    private Map<String, ScanResultCallback> discoveredDeviceAddressesWaitingForLostEvent = new HashMap<>();

    public AndroidDefaultBleScanner(Context context, BluetoothManager bluetoothManager, List<ScanFilter> scanFilters) {
        super(context, bluetoothManager);
        this.scanFilters = scanFilters;
    }

    private ScanSettings buildScanSettings() {
        // Low latency scanning
        final int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

        return new ScanSettings.Builder()
                .setScanMode(scanMode)
                .build();
    }

    @Nullable
    private BluetoothLeScanner getBluetoothLeScanner() {
        final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        return bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
    }

    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
    @Override
    protected void startScanInner(ScanResultCallback callback) {
        ScanSettings scanSettings = buildScanSettings();

        List<android.bluetooth.le.ScanFilter> androidScanFilters = ScanFilters.getAndroidScanFilters(this.scanFilters);

        // On API 29 and 30, ACCESS_FINE_LOCATION is required
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The checks run in order, so on API 29 and 30 both location permissions are required,
            // and a missing fine location is reported even when coarse location is granted.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new TkException(new TkErrorDescriptor("PermissionDenied", "Permission ACCESS_FINE_LOCATION is required", null));
            }
        }

        // On API 23 to 30, ACCESS_COARSE_LOCATION is required
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    PackageManager.PERMISSION_GRANTED !=
                            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                throw new TkException(new TkErrorDescriptor("PermissionDenied", "Permission ACCESS_COARSE_LOCATION is required", null));
            }
        }

        // On API 31 and above, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and newer the location checks are skipped and the two Bluetooth
            // permissions are required instead; a TkException leaves this method before any scan
            // is started.
            if (ContextCompat.checkSelfPermission(getContext(),Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new TkException(new TkErrorDescriptor("PermissionDenied", "Permission BLUETOOTH_SCAN is required", null));
            }

            if (ContextCompat.checkSelfPermission(getContext(),Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED ) {
                throw new TkException(new TkErrorDescriptor("PermissionDenied", "Permission BLUETOOTH_CONNECT is required", null));
            }
        }

        BluetoothLeScanner scanner = getBluetoothLeScanner();

        // A missing scanner, for example with Bluetooth off, is logged and ignored; the base class
        // calls this method again on STATE_ON.
        if (scanner == null) {
            Log.i(TAG, "Couldn't get BluetoothLeScanner");
            return;
        }

        // A running scan is stopped first, which also reports its pending devices as lost, so two
        // platform callbacks are not left active.
        if (scanCallback != null) {
            this.stopScanInner();
            scanCallback = null;
        }

        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch results are only logged, not forwarded.
                super.onBatchScanResults(results);
                Log.w(TAG, "onBatchScanResults");
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                // Failures are only logged; the ScanResultCallback is not told.
                Log.w(TAG, "Scanning failed with error code " + errorCode + ".");
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                if (result == null) {
                    if (DEBUG) {
                        Log.d(TAG, "scan result was null");
                    }
                    return;
                }

                final BluetoothDevice bluetoothDevice = result.getDevice();

                switch (callbackType) {
                    // A lost event skips the null checks below and is reported even when the
                    // device was never recorded.
                    case android.bluetooth.le.ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                        String deviceAddress = result.getDevice().getAddress();
                        discoveredDeviceAddressesWaitingForLostEvent.remove(deviceAddress);

                        // Report #onDeviceLost immediately
                        callback.onDeviceLost(deviceAddress);
                        return;

                    // There is no break: the device is recorded, then the first match is reported
                    // by the shared code below. Because it is recorded before the null checks, it
                    // can later be reported lost without ever having been reported found.
                    case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                        discoveredDeviceAddressesWaitingForLostEvent.put(result.getDevice().getAddress(), callback);
                        // continue with processing
                    case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                        final ScanRecord scanRecord = result.getScanRecord();
                        if (bluetoothDevice == null || scanRecord == null) {
                            if (DEBUG) {
                                Log.d(TAG, "device or scanRecord was null");
                            }
                            return;
                        }
                        // Carries the address, the signal strength and the raw advertisement
                        // bytes.
                        GenericScanResultImpl genericScanResult = new GenericScanResultImpl(bluetoothDevice.getAddress(),
                                result.getRssi(), scanRecord.getBytes());

                        callback.onScanResult(genericScanResult, this.translateCallbackType(callbackType));
                        return;
                }
            }

            // Reached only for the two types handled above; FIRST_MATCH maps to FirstAndLastMatch
            // because lost events follow it. Other values fall out of the switch in onScanResult
            // and are ignored, so the exception is not thrown from there.
            private CallbackType translateCallbackType(int callbackType)
            {
                switch (callbackType)
                {
                    case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                        return CallbackType.AllMatches;

                    case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                        return CallbackType.FirstAndLastMatch;

                    default:
                        throw new UnsupportedOperationException("Unexpected callback type " + callbackType);
                }
            }
        };

        scanner.startScan(androidScanFilters, scanSettings, scanCallback);
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    @Override
    protected void stopScanInner() {
        // With no scanner the method returns before the loop, so the recorded devices and
        // scanCallback are kept.
        BluetoothLeScanner scanner = getBluetoothLeScanner();

        if(scanner == null)
        {
            Log.i(TAG, "Couldn't get BluetoothLeScanner");
            return;
        }

        // The finally block stops the platform scan even if an onDeviceLost callback throws; in
        // that case later entries are not reported and the map is not cleared.
        try {
            // Report all devices still waiting for a lost event as lost.
            for(Map.Entry<String, ScanResultCallback> entry : discoveredDeviceAddressesWaitingForLostEvent.entrySet())
            {
                entry.getValue().onDeviceLost(entry.getKey());
            }

            discoveredDeviceAddressesWaitingForLostEvent.clear();

        } finally {
            if (scanCallback != null) {

                try {
                    // Errors from stopScan are logged instead of rethrown, so scanCallback is
                    // still cleared.
                    scanner.stopScan(scanCallback);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't stop scanning.", e);
                }
                scanCallback = null;
            }
        }
    }
}
