/*
 * Runs one Bluetooth LE scan session at a time and leaves the actual start and stop to subclasses
 * through startScanInner and stopScanInner. scan hands out a registration whose close cancels the
 * session. Each session is chained onto the promise of the one before it, so a new scan begins
 * only after the earlier chain has finished. Within a session, scanAsync registers a receiver for
 * adapter state changes and starts scanning at once if the adapter is enabled. It then waits until
 * the cancellation token fires, stops scanning and unregisters the receiver; while the session is
 * open, the receiver restarts scanning when Bluetooth comes on and stops it as Bluetooth turns
 * off.
 */
package net.dalsalix.mc.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.ObserverRegistration;

import net.dalsalix.mc.utils.Log;

/**
 * BLE scanner implementation for Android.
 */
public abstract class AndroidBleScanner implements BleScanner
{

    private static final String TAG = "AndroidBleScanner";
    /**
     * Shared by all instances and changeable at runtime through enableDebugLogging.
     */
    private static boolean DEBUG = false;

    public static void enableDebugLogging(boolean enable) {
        DEBUG = enable;
    }

    private final Context context;
    private final BluetoothManager bluetoothManager;
    /**
     * Tail of the promise chain of the latest session; it is kept after cancellation so the next
     * scan is queued behind it.
     */
    private Promise<Void> currentScan;
    /**
     * Non-null while a session has been started and its registration not yet closed; scan uses it
     * to refuse a second concurrent session.
     */
    private CancellationToken currentScanCancellationToken;

    public AndroidBleScanner(Context context, BluetoothManager bluetoothManager)
    {
        this.context = context;
        this.bluetoothManager = bluetoothManager;
    }

    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
    private Promise<Void> scanAsync(ScanResultCallback callback, CancellationToken cancellationToken) {

        BroadcastReceiver bluetoothStateUpdateBroadcastReceiver = new BroadcastReceiver() {
            @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            if (DEBUG)
                            {
                                Log.d(TAG, "Bluetooth is on now");
                            }

                            // The receiver stays registered for the whole session, so scanning
                            // resumes after Bluetooth is switched back on.
                            AndroidBleScanner.this.startScanInner(callback);
                            break;

                        case BluetoothAdapter.STATE_TURNING_ON:
                            if (DEBUG)
                            {
                                Log.d(TAG, "Turning Bluetooth on now");
                            }
                            break;

                        case BluetoothAdapter.STATE_TURNING_OFF:
                            if (DEBUG)
                            {
                                Log.d(TAG, "Turning Bluetooth off");
                            }

                            // Scanning is stopped while the adapter is turning off, before it
                            // reaches STATE_OFF.
                            AndroidBleScanner.this.stopScanInner();
                            break;

                        case BluetoothAdapter.STATE_OFF:
                            if (DEBUG)
                            {
                                Log.d(TAG, "Bluetooth is off now");
                            }
                            break;

                        default:
                    }
                }
            }
        };

        // The receiver is registered before the adapter is checked, so a switch-on that happens
        // during the check still reaches the receiver.
        return Async.first(
                () -> {
                    context.registerReceiver(bluetoothStateUpdateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                    // Start scanning if Bluetooth enabled
                    final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                    {
                        startScanInner(callback);
                    }
                }

        ).continueAsyncOnUi( unused -> {
            PromiseSource<Void> promiseSource = new PromiseSource<>();
            // The session stays open until the token is cancelled; that resolves this promise and
            // lets the stop step run.
            cancellationToken.register(() -> {
                promiseSource.setResult(null);
            });

            return promiseSource.getPromise();
        }).continueOnUi( unused -> {
            stopScanInner();
            return null;

        }).finallyOnUi( () -> {
            // Runs in the finally step, so the receiver is unregistered after both normal
            // completion and errors.
            context.unregisterReceiver(bluetoothStateUpdateBroadcastReceiver);

        }).catchOnUi(e -> {
            // Errors, such as permission exceptions thrown by startScanInner, are logged and
            // replaced with a null result rather than rethrown.
            Log.e(TAG, "Error on scanning for bluetooth devices.", e);

            return null;
        });
    }

    /**
     * Null when no BluetoothManager was supplied; subclasses use it to reach the adapter.
     */
    BluetoothAdapter getBluetoothAdapter()
    {
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    Context getContext() {
        return context;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
    public ObserverRegistration scan(ScanResultCallback callback)
    {
        // Closing a registration clears the token right away, so a new scan may be requested while
        // the previous chain is still winding down.
        if(this.currentScanCancellationToken != null)
        {
            throw new IllegalStateException("already scanning");
        }

        CancellationTokenSource scanCancellationTokenSource = new CancellationTokenSource();
        this.currentScanCancellationToken = scanCancellationTokenSource.getToken();

        try {
            // A failed previous session is turned into a success here, so its error does not block
            // the new one.
            Promise<Void> predecessorPromiseNode = this.currentScan != null ? this.currentScan.catchOnUi(e -> {

                // Errors of the previous scan don't affect the new one.
                return null;

            }) : Async.first();
            this.currentScan = predecessorPromiseNode.continueAsyncOnUi(unused -> scanAsync(callback, scanCancellationTokenSource.getToken()));

            this.currentScan.conclude();

        } catch (Exception e) {
            // If building the chain failed, its token is cancelled and the field cleared, so a
            // later scan call is not refused as already scanning.
            scanCancellationTokenSource.requestCancellation();
            this.currentScanCancellationToken = null;
            throw e;
        }

        return () -> {
            scanCancellationTokenSource.requestCancellation("scanning cancelled by user");

            // Identity check: closing an old registration after a newer scan has started leaves
            // the newer scan's token in place.
            if(this.currentScanCancellationToken == scanCancellationTokenSource.getToken())
            {
                this.currentScanCancellationToken = null;
            }
        };
    }

    /**
     * Called from the first step and on each STATE_ON broadcast, so it may run while a scan is
     * already active.
     */
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
    protected abstract void startScanInner(ScanResultCallback callback);

    /**
     * Called when the session is cancelled and when Bluetooth is turning off.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    protected abstract void stopScanInner();
}
