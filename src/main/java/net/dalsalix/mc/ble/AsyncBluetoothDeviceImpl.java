/*
 * Wraps a BluetoothDevice's GATT connection so that each callback-based operation returns a
 * Promise. Every request-style method goes through executeRegularOperationAsync, which parks a
 * PromiseSource in that operation's accessor slot and calls the matching BluetoothGatt method. The
 * BluetoothGattCallback later posts onto the captured scheduler, takes the source out of the slot
 * and settles it from the reported status. Each slot holds one source, so a second request of the
 * same kind fails while the first is pending. Connection-state callbacks update lastState, settle
 * the connect and disconnect promises, and fail outstanding slots when the link goes down. isReady
 * gates both operations and change notifications on a connected state with no connect or
 * disconnect in flight.
 */
package net.dalsalix.mc.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AsyncBluetoothDeviceImpl implements AsyncBluetoothDevice {
    private static final String TAG = AsyncBluetoothDeviceImpl.class.getSimpleName();
    /**
     * Read by create, connectAsyncInner and disconnectAsync when they run, so toggling it affects
     * later calls, not instances or connections already set up.
     */
    private static boolean DEBUG = false;
    /**
     * Once disconnect() is issued, the disconnect promise fails with CancellationException if no
     * disconnected state arrives within this time.
     */
    private static final int DISCONNECTION_TIMEOUT_MS = 10000;
    /**
     * Minimum gap between connectGatt and a disconnect issued before any state was reported;
     * disconnectAsync waits out whatever remains of it.
     */
    private static final long DISCONNECT_MIN_DELAY_AFTER_CONNECT_MS = 1000L;
    private final BluetoothDevice bleDevice;
    private final BluetoothManager bluetoothManager;
    /**
     * elapsedRealtime at the last connectGatt call, used by disconnectAsync to compute the
     * remaining wait.
     */
    private long connectTime;
    /**
     * Non-null from connectGatt until close in disconnectAsync; callbacks compare their gatt
     * argument against it to ignore events from an older connection.
     */
    private BluetoothGatt gatt;
    // -1 means no connection state has been reported yet.
    private int lastState = -1;
    /**
     * Scheduler all callback work is posted to; it is re-captured on every connect, so callbacks
     * run where the latest connect was made.
     */
    private AsyncScheduler scheduler;
    private final PromiseSourceAccessor<Void> connectionPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> disconnectPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Integer> requestMtuPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> discoverServicesPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<BluetoothGattCharacteristic> readCharacteristicPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> writeCharacteristicPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<BluetoothGattDescriptor> readDescriptorPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> writeDescriptorPromiseSource = new PromiseSourceAccessor<>();

    /**
     * Fixed list of every slot, iterated to fail or clear all pending operations at once; a new
     * slot must be added here as well, or disconnects will not fail it.
     */
    private final List<PromiseSourceAccessor<?>> allPendingCalls =
            Arrays.asList(connectionPromiseSource,
                    disconnectPromiseSource,
                    requestMtuPromiseSource,
                    discoverServicesPromiseSource,
                    readCharacteristicPromiseSource,
                    writeCharacteristicPromiseSource,
                    readDescriptorPromiseSource,
                    writeDescriptorPromiseSource);

    private final ObserverSubject<BluetoothGattCharacteristic> characteristicChangedObserverSubject = new ObserverSubject<>();
    private final ObserverSubject<Integer> connectionStateChangedObserverSubject = new ObserverSubject<>();
    private final ObserverSubject<Integer> mtuSizeChangedObserverSubject = new ObserverSubject<>();

    /**
     * Each override posts its work onto scheduler, so slot and state access happens there and not
     * on the thread that delivers the callback.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        private <T> void handleRegularCallback(BluetoothGatt gatt, int status, T result,
                                               PromiseSourceAccessor<T> promiseSourceAccessor) {
            // Always post onto the scheduler.
            scheduler.post(() -> handleRegularCallbackInt(gatt, status, result, promiseSourceAccessor));
        }

        private <T> void handleRegularCallbackInt(BluetoothGatt gatt, int status, T result,
                                                  PromiseSourceAccessor<T> promiseSourceAccessor) {
            // A result from a gatt that is no longer current is ignored and leaves the current
            // slot untouched.
            if (AsyncBluetoothDeviceImpl.this.gatt != gatt) {
                Log.w(TAG, "GATT impl. changed in regular callback.");
                return;
            }

            PromiseSource<T> promiseSource = promiseSourceAccessor.get();
            // The slot is cleared before the promise is settled, so it is already free when
            // completion handlers run.
            promiseSourceAccessor.clear();
            if (promiseSource == null) {
                Log.e(TAG, "Unexpected callback.");
                return;
            }

            // Any status other than GATT_SUCCESS fails the promise with a BleGattException that
            // carries the raw status code.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Bluetooth operation failed with status " + status);
                promiseSource.trySetException(new BleGattException(
                        "Operation failed with status " + status, status));
                return;
            }

            promiseSource.trySetResult(result);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // The copy is made here, before posting, so observers get the value as of this
            // notification even if the original object is updated again before the posted task
            // runs.
            BluetoothGattCharacteristic characteristicCopy = new BluetoothGattCharacteristic(
                    characteristic.getUuid(),
                    characteristic.getProperties(),
                    characteristic.getPermissions());

            characteristicCopy.setValue(characteristic.getValue());
            characteristicCopy.setWriteType(characteristic.getWriteType());

            // Notifications that arrive while connecting, disconnecting or disconnected are
            // dropped instead of being delivered.
            if (isReady()) {
                scheduler.post(() ->
                        characteristicChangedObserverSubject.invoke(characteristicCopy));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            handleRegularCallback(gatt, status,
                    characteristic, readCharacteristicPromiseSource);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Writes resolve with null; the written object is not handed back.
            handleRegularCallback(gatt, status,
                    null, writeCharacteristicPromiseSource);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            scheduler.post(() -> {
                // lastState records every reported state, including those from a stale gatt,
                // before the staleness check.
                lastState = newState;

                if (AsyncBluetoothDeviceImpl.this.gatt != gatt) {
                    // With no current gatt, a late state change fails any outstanding promises
                    // with ConnectionLostException.
                    if (AsyncBluetoothDeviceImpl.this.gatt == null) {
                        Log.i(TAG, "received onConnectionStateChange(newState:" + newState + ") while disconnected." );
                        clearAllPendingCalls("illegal state - not conencted");
                    } else {
                        Log.w(TAG, "GATT impl. changed.");
                    }

                    return;
                }

                switch (newState) {
                    case BluetoothProfile.STATE_DISCONNECTED: {
                        // The pending disconnect source is taken out before clearAllPendingCalls,
                        // so it resolves successfully while every other slot fails.
                        PromiseSource<Void> disconnectionPromiseSource =
                                disconnectPromiseSource.get();

                        disconnectPromiseSource.clear();
                        clearAllPendingCalls("new state disconnected");

                        if (disconnectionPromiseSource != null) {
                            disconnectionPromiseSource.trySetResult(null);
                        }
                        break;
                    }

                    case BluetoothProfile.STATE_CONNECTED: {
                        // When connectAsyncInner took the already-connected shortcut, the slot is
                        // empty and nothing is resolved here.
                        PromiseSource<Void> connectionPromise = connectionPromiseSource.get();

                        connectionPromiseSource.clear();

                        if (connectionPromise != null) {
                            connectionPromise.setResult(null);
                        }
                        break;
                    }

                    case BluetoothProfile.STATE_DISCONNECTING: {
                        // Every other pending call fails, but the disconnect source is put back so
                        // it stays pending until the disconnected state or the timeout.
                        PromiseSource<Void> disconnectionPromiseSource =
                                disconnectPromiseSource.get();

                        disconnectPromiseSource.clear();
                        clearAllPendingCalls("new state disconnecting");
                        disconnectPromiseSource.set(disconnectionPromiseSource);
                        break;
                    }
                }

                // Observers are notified after the promises are settled, and only for the current
                // gatt.
                connectionStateChangedObserverSubject.invoke(newState);
            });
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            handleRegularCallback(gatt, status,
                    descriptor, readDescriptorPromiseSource);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            handleRegularCallback(gatt, status,
                    null, writeDescriptorPromiseSource);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Completes an MTU request with the negotiated value, then broadcasts it separately;
            // the broadcast happens whenever the device is ready, requested or not.
            handleRegularCallback(gatt, status,
                    mtu, requestMtuPromiseSource);

            if (isReady()) {
                scheduler.post(() -> mtuSizeChangedObserverSubject.invoke(mtu));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            handleRegularCallback(gatt, status, null, discoverServicesPromiseSource);
        }
    };

    /**
     * Captures the creating thread's scheduler; connectAsyncInner replaces it later.
     */
    private AsyncBluetoothDeviceImpl(BluetoothManager bluetoothManager, BluetoothDevice bleDevice) {
        this.bluetoothManager = bluetoothManager;
        this.bleDevice = bleDevice;
        this.scheduler = AsyncSchedulers.current();
    }

    /**
     * Each occupied slot is emptied before its promise fails, so handlers on that promise already
     * see the slot free.
     */
    private void clearAllPendingCalls(String reason) {
        for (PromiseSourceAccessor<?> promiseSourceAccessor : allPendingCalls) {
            PromiseSource<?> promiseSource = promiseSourceAccessor.get();
            if (promiseSource != null) {
                promiseSourceAccessor.clear();
                promiseSource.trySetException(new ConnectionLostException(
                        "Cancelled by different operation (" +
                                reason +
                                ")."));
            }
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private Promise<Void> connectAsyncInner(final Context context) {
        PromiseSource<Void> connectionPromiseSource = this.connectionPromiseSource.get();
        if (gatt != null || connectionPromiseSource != null) {
            // The message separates an open gatt with no connect in flight ("Already connected.")
            // from a connect still in flight ("Connection pending.").
            String errorMessage = connectionPromiseSource == null ?
                    "Already connected." :
                    "Connection pending.";

            return Async.PromiseFromException(new IllegalStateException(errorMessage));
        }

        // Ensure that no other calls are pending before connecting.
        for (PromiseSourceAccessor<?> promiseSourceAccessor : allPendingCalls) {
            // Leftover sources are dropped without being completed.
            if (promiseSourceAccessor.get() != null) {
                Log.w(TAG, "Unexpected pending call when connecting.");
                promiseSourceAccessor.clear();
            }
        }

        Promise<Void> connectionPromise;

        // If the system already reports GATT connected, the promise resolves now and no slot is
        // set, but connectGatt is still called to obtain a gatt handle.
        if (getCurrentDeviceState() == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "Connecting to a BLE device that seems to be already connected.");
            connectionPromise = Async.PromiseFromResult(null);
        } else {
            connectionPromiseSource = new PromiseSource<>();
            this.connectionPromiseSource.set(connectionPromiseSource);
            connectionPromise = connectionPromiseSource.getPromise();
        }

        // Re-captured so callbacks for this connection post to the caller's current scheduler.
        scheduler = AsyncSchedulers.current();

        try {
            if (DEBUG) {
                Log.d(TAG, "bleDevice.connectGatt");
            }

            // autoConnect is false; in debug mode the callback is wrapped in
            // LoggingBluetoothGattCallback.
            gatt = bleDevice.connectGatt(
                    context,
                    false,
                    DEBUG ?
                            new LoggingBluetoothGattCallback(TAG, bluetoothGattCallback) :
                            bluetoothGattCallback);

            connectTime = SystemClock.elapsedRealtime();
            return connectionPromise;
        } catch (Exception ex) {
            // A failed open clears the slot, so a later connect is not refused as pending.
            this.connectionPromiseSource.clear();
            return Async.PromiseFromException(ex);
        }
    }

    public static AsyncBluetoothDevice create(
            BluetoothManager bluetoothManager,
            BluetoothDevice bleDevice) {

        AsyncBluetoothDevice asyncBleDevice = new AsyncBluetoothDeviceImpl(bluetoothManager, bleDevice);

        // DEBUG is read here, so only devices created after enableDebugLogging(true) get the
        // logging wrapper.
        return DEBUG ? BleUtils.applyLogging(asyncBleDevice) : asyncBleDevice;
    }

    public static void enableDebugLogging(boolean enable) {
        DEBUG = enable;
    }

    /**
     * Shared path for every callback-completed operation: it checks readiness and the slot,
     * installs a fresh source, then calls gattCall; handleRegularCallbackInt settles the returned
     * promise later.
     */
    private <T> Promise<T> executeRegularOperationAsync(
            final Func1<BluetoothGatt, Boolean, RuntimeException> gattCall,
            PromiseSourceAccessor<T> promiseSourceAccessor) {

        Exception exception;

        // Readiness is checked first, so a device that is not ready reports IOException even if
        // its slot is occupied.
        if (!isReady()) {
            exception = new IOException("not connected");
        } else if (promiseSourceAccessor.get() != null) {
            exception = new IllegalStateException("another call is pending");
        } else {
            PromiseSource<T> promiseSource = new PromiseSource<>();

            promiseSourceAccessor.set(promiseSource);

            boolean result;

            try {
                // The slot is set before the call, so a callback posted right away still finds its
                // source.
                result = gattCall.invoke(gatt);
            } catch (Exception ex) {
                promiseSourceAccessor.clear();
                return Async.PromiseFromException(ex);
            }

            // false means the stack did not accept the request, so no callback is expected and the
            // promise fails here.
            if (result) {
                return promiseSource.getPromise();
            }

            // Only clear the accessor if it still holds this operation's promise source.
            if (promiseSourceAccessor.get() == promiseSource) {
                promiseSourceAccessor.clear();
            }

            exception = new Exception("Couldn't start operation.");
        }

        return Async.PromiseFromException(exception);
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private int getCurrentDeviceState() {
        // Asks the system BluetoothManager, so the answer does not depend on this object's
        // lastState.
        return bluetoothManager.getConnectionState(bleDevice, BluetoothProfile.GATT);
    }

    private boolean isReady() {
        // Requires all four: an open gatt, connected as last reported, and no connect or
        // disconnect in flight.
        return gatt != null &&
                lastState == BluetoothProfile.STATE_CONNECTED &&
                connectionPromiseSource.get() == null &&
                disconnectPromiseSource.get() == null;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public Promise<Void> connectAsync(final Context context) {
        // gatt != null => this intentionally does not check if the current gatt is actually
        // connected or not. If that's desired (i.e. the user forgot to disconnect), he must
        // explicitly call disconnect. Lazy disconnect is not automatically performed in connect.

        PromiseSource<Void> pendingDisconnectionPromiseSource = disconnectPromiseSource.get();
        Promise<Void> waitDisconnectedPromise;

        // With no disconnect in flight the connect continues at once; with one pending, its
        // failure (for example a timeout) is swallowed so the connect still runs after it settles.
        if (pendingDisconnectionPromiseSource == null) {
            waitDisconnectedPromise = Async.first();
        } else {
            waitDisconnectedPromise = pendingDisconnectionPromiseSource.getPromise()
                    .catchOnUi(ex -> null);
        }

        return waitDisconnectedPromise.continueAsyncOnUi((v) -> connectAsyncInner(context));
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public Promise<Void> disconnectAsync() {
        // Every pending call, including a pending connect or an earlier disconnect, fails with
        // ConnectionLostException first.
        clearAllPendingCalls("user disconnects");

        BluetoothGatt gatt = AsyncBluetoothDeviceImpl.this.gatt;

        if (gatt == null) {
            // An already closed device counts as success.
            return Async.first();
        }

        // No connected state was ever seen, or the link is already down, so no disconnected
        // callback is awaited and the gatt is closed directly.
        if (lastState == BluetoothProfile.STATE_DISCONNECTED ||
                lastState == -1) {

            // Example: disconnecting 300 ms after connectGatt gives deltaToTarget = 1000 - 300 =
            // 700, so disconnect and close run after a 700 ms delay; at 1500 ms the value is -500
            // and they run without delay.
            long deltaSinceConnection = SystemClock.elapsedRealtime() - connectTime;
            final long deltaToTarget =
                    DISCONNECT_MIN_DELAY_AFTER_CONNECT_MS - deltaSinceConnection;

            return Async.firstAsync(() -> deltaToTarget > 0 ? Async.delayAsync(deltaToTarget) : Async.first())
                    .continueOnUi((v) -> {
                        try {
                            if (DEBUG) {
                                Log.d(TAG, "gatt.disconnect()");
                            }

                            gatt.disconnect();
                        } finally {
                            if (DEBUG) {
                                Log.d(TAG, "gatt.close()");
                            }

                            // close sits in finally so the handle is released and gatt nulled even
                            // if disconnect throws.
                            gatt.close();
                            AsyncBluetoothDeviceImpl.this.gatt = null;
                        }

                        return null;
                    });
        }

        // Otherwise completion waits for onConnectionStateChange to report the disconnected state.
        PromiseSource<Void> disconnectionPromiseSource = new PromiseSource<>();

        // Fail the disconnection after a timeout in case no disconnection state change arrives.
        Async.delayAsync(DISCONNECTION_TIMEOUT_MS)
                .continueOnUi((v) -> {
                    // trySetException loses if the state change already resolved the promise, so
                    // the warning is logged only on a real timeout.
                    if (disconnectionPromiseSource.trySetException(new CancellationException("disconnection timeout"))) {
                        Log.w(TAG, "disconnection attempt timed out after "
                                + DISCONNECTION_TIMEOUT_MS + " ms.");
                    }

                    return null;
                }).conclude();

        // The slot is set before disconnect() is called, so a state callback triggered by it finds
        // the source.
        disconnectPromiseSource.set(disconnectionPromiseSource);

        if (DEBUG) {
            Log.d(TAG, "gatt.disconnect()");
        }

        try {
            gatt.disconnect();
        } catch (Exception ex) {
            // A throwing disconnect fails the promise at once; the finallyOnUi handler below still
            // closes.
            disconnectionPromiseSource.trySetException(ex);
        }

        // Close and nulling run whether the promise resolved, timed out or failed, using the gatt
        // captured above, which leaves the object ready for a new connect.
        return disconnectionPromiseSource.getPromise()
                .finallyOnUi(() -> {
                    if (DEBUG) {
                        Log.d(TAG, "gatt.close()");
                    }

                    gatt.close();
                    AsyncBluetoothDeviceImpl.this.gatt = null;
                });
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public Promise<Void> discoverServicesAsync() {
        return executeRegularOperationAsync((gatt) -> gatt.discoverServices(), discoverServicesPromiseSource);
    }

    @Override
    public BluetoothGatt getGatt() {
        return gatt;
    }

    @Override
    public Observable<BluetoothGattCharacteristic> getOnCharacteristicChanged() {
        return characteristicChangedObserverSubject.getObservable();
    }

    @Override
    public Observable<Integer> getOnConnectionStateChanged() {
        return connectionStateChangedObserverSubject.getObservable();
    }

    @Override
    public Observable<Integer> getOnMtuSizeChangedChanged() {
        return mtuSizeChangedObserverSubject.getObservable();
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public Promise<BluetoothGattCharacteristic> readCharacteristicAsync(
            final BluetoothGattCharacteristic characteristic) {

        return executeRegularOperationAsync(
                (gatt) -> gatt.readCharacteristic(characteristic),
                readCharacteristicPromiseSource);
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public Promise<BluetoothGattDescriptor> readDescriptorAsync(BluetoothGattDescriptor descriptor) {
        return executeRegularOperationAsync((gatt) -> gatt.readDescriptor(descriptor), readDescriptorPromiseSource);
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public Promise<Boolean> requestConnectionPriorityAsync(int connectionPriority) {
        // Does not use executeRegularOperationAsync because no callback follows; no slot is used,
        // so concurrent requests are not refused.
        if (!isReady()) {
            return Async.PromiseFromException(new IOException("not connected"));
        }

        try {
            // There is no callback so resolve immediately with returned result.
            return Async.PromiseFromResult(gatt.requestConnectionPriority(connectionPriority));
        } catch (Exception ex) {
            return Async.PromiseFromException(ex);
        }
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public Promise<Integer> requestMtuAsync(int mtu) {
        return executeRegularOperationAsync((gatt) -> gatt.requestMtu(mtu), requestMtuPromiseSource);
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public Promise<Void> writeCharacteristicAsync(BluetoothGattCharacteristic characteristic) {
        return executeRegularOperationAsync(
                (gatt) -> gatt.writeCharacteristic(characteristic),
                writeCharacteristicPromiseSource);
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public Promise<Void> writeDescriptorAsync(BluetoothGattDescriptor descriptor) {
        return executeRegularOperationAsync((gatt) -> gatt.writeDescriptor(descriptor), writeDescriptorPromiseSource);
    }

    /**
     * Mutable single-value holder, so one slot can be shared by the generic helpers and the
     * allPendingCalls list.
     */
    private static class PromiseSourceAccessor<T> {
        private PromiseSource<T> promiseSource;

        public PromiseSourceAccessor() {}

        public void clear() {
            promiseSource = null;
        }

        public PromiseSource<T> get() {
            return promiseSource;
        }

        public void set(final PromiseSource<T> promiseSource) {
            this.promiseSource = promiseSource;
        }
    }
}
