/*
 * Exposes the device's Bluetooth stack: whether BLE is present and switched on, scanners and
 * device wrappers built from the system BluetoothManager, per-version permission rules, and a
 * shortcut to the Bluetooth settings screen. Adapter state is tracked only after
 * listenForBluetoothState registers a broadcast receiver. Each state broadcast from that receiver
 * makes updateBluetoothState re-read the adapter, store the result and publish it to observers.
 * close undoes that registration, after which listenForBluetoothState can be called again.
 */
package net.dalsalix.mc.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.ble.ScanFilter;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.io.Closeable;
import java.util.List;

import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;

public class AndroidBluetoothStack implements BluetoothStack, Closeable
{
    /**
     * A constant, so the inner receiver logs each of the four known state changes.
     */
    private static final boolean DEBUG = true;

    private final Context context;
    /**
     * Read once at construction; when false, listenForBluetoothState does nothing.
     */
    private final boolean bluetoothSupported;

    /**
     * Null until listenForBluetoothState has run an update; it keeps its last value after close.
     */
    private AndroidBluetoothStack.BluetoothState bluetoothState;
    /**
     * Publishes every update, including repeats of the same state.
     */
    private final ObserverSubject<AndroidBluetoothStack.BluetoothState> bluetoothStateChanged = new ObserverSubject<>();

    private AndroidBluetoothStack.BluetoothStateBroadcastReceiver broadcastReceiver;
    private ObserverRegistration broadcastReceiverRegistration;

    public AndroidBluetoothStack(Context context)
    {
        this.context = context;
        this.bluetoothSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        this.bluetoothState = null;
    }

    private BluetoothManager getBluetoothManager()
    {
        return (BluetoothManager) this.context.getSystemService(android.content.Context.BLUETOOTH_SERVICE);
    }

    @SuppressLint("MissingPermission")
    private void updateBluetoothState()
    {
        // The state comes from querying the adapter, not from the broadcast's extra: isEnabled is
        // true only in STATE_ON, so a TURNING_ON broadcast publishes Disabled and the STATE_ON
        // that follows publishes Enabled.
        AndroidBluetoothStack.BluetoothState newState;

        if (!this.bluetoothSupported) {
            newState = BluetoothState.Absent;
        }
        else {
            BluetoothManager bluetoothManager = getBluetoothManager();
            BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                newState = BluetoothState.Disabled;
            }
            else {
                newState = BluetoothState.Enabled;
            }
        }

        // Stored before observers are called, so an observer that reads getBluetoothState sees the
        // new value.
        this.bluetoothState = newState;
        this.bluetoothStateChanged.invoke(newState);
    }


    @Override
    public BleScanner buildBleScanner(List<ScanFilter> scanFilters)
    {
        // Null when the system has no Bluetooth service; the filters are passed through to the
        // scanner.
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(android.content.Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) return null;

        return new AndroidDefaultBleScanner(this.context, bluetoothManager, scanFilters);
    }


    @Override
    public boolean canNavigateToBluetoothSettings()
    {
            return true;
    }


    @Override
    public void close()
    {
        // Each resource is closed at most once and then nulled, so a second close does nothing and
        // listenForBluetoothState can register again afterwards.
        if (this.broadcastReceiver != null) {
            this.broadcastReceiver.close();
            this.broadcastReceiver = null;
        }

        if (this.broadcastReceiverRegistration != null) {
            this.broadcastReceiverRegistration.close();
            this.broadcastReceiverRegistration = null;
        }
    }


    @Override
    public GenericAsyncBluetoothDevice getBluetoothDevice(String deviceIdentifier)
    {
        BluetoothManager bluetoothManager = getBluetoothManager();
        BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // Null when there is no adapter; getRemoteDevice rejects a string that is not a valid
        // hardware address with IllegalArgumentException.
        if (bluetoothAdapter == null) return null;

        AsyncBluetoothDevice asyncBluetoothDevice = AsyncBluetoothDeviceImpl.create(bluetoothManager, bluetoothAdapter.getRemoteDevice(deviceIdentifier));
        return new GenericAsyncBluetoothDeviceOSImpl(this.context, asyncBluetoothDevice);
    }


    @Override
    public AndroidBluetoothStack.BluetoothState getBluetoothState()
    {
        return this.bluetoothState;
    }


    @ChecksSdkIntAtLeast(api = 31)
    @Override
    public boolean isBleScanPermissionRequiredForScanning()
    {
        // API 31 and newer need BLUETOOTH_SCAN for scanning.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }


    @Override
    public boolean isLocationPermissionRequiredForScanning()
    {
        // API 23 to 30 need a location permission; older and newer versions do not.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }


    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public void listenForBluetoothState()
    {
        // Without BLE support nothing is registered and the state stays null.
        if (!this.bluetoothSupported) {
            return;
        }

        // Already listening, so a second call returns without registering again.
        if (this.broadcastReceiver != null) {
            return;
        }

        // The explicit update at the end sets the state at once instead of waiting for the next
        // broadcast, and it also covers a broadcast that arrives before the observer is attached.
        this.broadcastReceiver = AndroidBluetoothStack.BluetoothStateBroadcastReceiver.registerReceiver(this.context);
        this.broadcastReceiverRegistration = this.broadcastReceiver.observerSubject.getObservable().addObserver(o -> {
            updateBluetoothState();
        });
        updateBluetoothState();
    }


    // region PublicMethods


    @Override
    public void navigateToBluetoothSettings()
    {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // NEW_TASK is needed when the context is not an Activity; EXCLUDE_FROM_RECENTS keeps the
        // settings screen out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        this.context.startActivity(intent);
    }


    @Override
    public Observable<AndroidBluetoothStack.BluetoothState> observerBluetoothState()
    {
        return this.bluetoothStateChanged.getObservable();
    }

    // endregion

    private static class BluetoothStateBroadcastReceiver extends BroadcastReceiver implements Closeable
    {
        private static final String TAG = "BluetoothStateBroadcastReceiver";

        /**
         * Publishes the raw adapter state integer, or BluetoothAdapter.ERROR when the extra is
         * missing.
         */
        private final ObserverSubject<Integer> observerSubject = new ObserverSubject<>();
        private final Context context;

        public BluetoothStateBroadcastReceiver(Context context)
        {
            this.context = context;
        }


        /**
         * Returns an already registered receiver; the caller owns it and must close it to
         * unregister.
         */
        public static AndroidBluetoothStack.BluetoothStateBroadcastReceiver registerReceiver(Context context)
        {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

            AndroidBluetoothStack.BluetoothStateBroadcastReceiver result = new AndroidBluetoothStack.BluetoothStateBroadcastReceiver(context);
            context.registerReceiver(result, filter);
            return result;
        }


        @Override
        public void close()
        {
            // Android throws IllegalArgumentException if the receiver is no longer registered, so
            // this must run only once; the outer close ensures that by nulling its reference.
            this.context.unregisterReceiver(this);
        }


        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Observers are notified before logging, for every state value, including values
                // not listed below.
                this.observerSubject.invoke(state);
                if (DEBUG)
                {
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "Bluetooth is on now");
                            break;

                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.d(TAG, "Turning Bluetooth on now");
                            break;

                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.d(TAG, "Turning Bluetooth off");
                            break;

                        case BluetoothAdapter.STATE_OFF:
                            Log.d(TAG, "Bluetooth is off now");
                            break;

                        default:
                    }
                }
            }
        }
    }
}
