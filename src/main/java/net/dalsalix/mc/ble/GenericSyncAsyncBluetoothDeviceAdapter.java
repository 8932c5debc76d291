/*
 * Turns a callback-driven GenericBluetoothDevice into promise-returning operations. Each kind of
 * operation keeps at most one pending PromiseSource in its own accessor. The delegate passed to
 * inner.connect posts every device callback to the captured scheduler, where it completes the
 * matching source or notifies observers. Disconnecting, or a reported Disconnected state, fails
 * every other pending source with ConnectionLostException. connectAsync has to succeed first,
 * because isReady rejects the regular operations until there is a connection, the last state is
 * Connected and no connect or disconnect is pending.
 */
package net.dalsalix.mc.ble;

import android.Manifest;

import androidx.annotation.NonNull;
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

public class GenericSyncAsyncBluetoothDeviceAdapter implements GenericAsyncBluetoothDevice {

    /**
     * Returns a new adapter. Its scheduler comes from AsyncSchedulers.current() on the calling
     * thread until the next connect replaces it.
     */
    public static GenericAsyncBluetoothDevice create(GenericBluetoothDevice bluetoothDevice) {

        return new GenericSyncAsyncBluetoothDeviceAdapter(bluetoothDevice);
    }

    public static void enableDebugLogging(boolean enabled) {
        // DEBUG is static, so this switches logging of the gatt calls for every adapter instance
        // at once.
        DEBUG = enabled;
    }

    private static final String TAG = "GenericSyncAsyncBluetoothDeviceAdapter";
    private static boolean DEBUG = false;

    // region GenericAsyncBluetoothDevice implementation

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    @Override
    public Promise<java.lang.Void> connectAsync() {

        // Wait for previous disconnection attempts to complete. Ignore any errors.
        PromiseSource<java.lang.Void> pendingDisconnectPromiseSource = disconnectPromiseSource.get();
        // A pending disconnect is awaited with its failure swallowed, so a timed-out or failed
        // disconnect still lets the new connect run. With nothing pending, the chain starts from
        // an already completed promise.
        Promise<java.lang.Void> previousDisconnectionFinished = pendingDisconnectPromiseSource == null
                ? Async.first()
                : pendingDisconnectPromiseSource
                    .getPromise()
                    .catchOnUi(e -> {
                        //non fatal
                        return null;
                    });

        // connectAsyncInner runs only after that wait, so its "already connected" checks see the
        // state left behind by the finished disconnect.
        return previousDisconnectionFinished
                .continueAsyncOnUi(ignored -> connectAsyncInner());
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    @Override
    public Promise<Void> disconnectAsync() {

        // Fails every pending operation first, including a pending connect or an earlier
        // disconnect, so no caller waits on a connection that is going away.
        clearAllPendingCalls("user disconnects");

        GenericBluetoothDevice.GenericBluetoothDeviceConnection internalConnection = this.connection;
        if (internalConnection == null) {
            // Already disconnected; nothing to do.
            return Async.first();
        }

        // A null state means no state callback has arrived yet; in that case, or when already
        // Disconnected, no Disconnected callback is expected. Disconnect and close therefore run
        // at once, and the finally block closes and drops the connection even if disconnect
        // throws.
        if (lastState == GenericBluetoothDevice.ConnectionState.Disconnected || lastState == null) {
            // Just disconnect for sure.

            return Async.first(() -> {
                try {
                    if (DEBUG)
                        Log.d(TAG, "gatt.disconnect()");
                    internalConnection.disconnect();
                } finally {
                    if (DEBUG)
                        Log.d(TAG, "gatt.close()");
                    internalConnection.close();
                    this.connection = null;
                }
                return null;
            });
        }

        // State is connecting or connected, so disconnect and wait for the disconnected state.

        // Therefore, start the disconnect timeout timer
        PromiseSource<Void> newDisconnectPromiseSource = new PromiseSource<>();
        // After 10 000 ms the source is failed with CancellationException, unless the Disconnected
        // callback has already completed it. trySetException then returns false and no warning is
        // logged.
        Promise<java.lang.Void> timeout = Async.delayAsync(DISCONNECTION_TIMEOUT_MS)
                .continueOnUi(unused -> {
                    if (newDisconnectPromiseSource.trySetException(new CancellationException("disconnection timeout"))) {
                        Log.w(TAG, "disconnection attempt timed out after " + DISCONNECTION_TIMEOUT_MS + " ms.");
                    }

                    return null;
                });
        timeout.conclude();

        // Registered before disconnect is called, so an early Disconnected callback finds it.
        // While it is set, isReady is false and regular operations are rejected.
        disconnectPromiseSource.set(newDisconnectPromiseSource);
        if (DEBUG)
            Log.d(TAG, "gatt.disconnect()");

        try {
            internalConnection.disconnect();
        } catch (Exception e) {
            // A throwing disconnect fails the promise at once instead of waiting for the timeout.
            newDisconnectPromiseSource.trySetException(e);
        }

        // close runs and the connection is dropped in all three cases: a Disconnected callback,
        // the timeout, or a thrown disconnect.
        return newDisconnectPromiseSource.getPromise()
                .finallyOnUi(() -> {

                    if (DEBUG)
                        Log.d(TAG, "gatt.close()");
                    internalConnection.close();
                    this.connection = null;
                });
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    @Override
    public Promise<java.lang.Void> discoverServicesAsync() {

        // Completes when onServicesDiscovered arrives for this pending call.
        return executeRegularOperationAsync(
                discoverServicesPromiseSource,
                genericBluetoothDeviceConnection -> genericBluetoothDeviceConnection.discoverServices());
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    @Override
    public Promise<java.lang.Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic) {
        // Completes when onEnableCharacteristicNotificationCompleted arrives.
        return executeRegularOperationAsync(
                enableCharacteristicNotificationPromiseSource,
                genericBluetoothDeviceConnection -> genericBluetoothDeviceConnection.enableCharacteristicNotification(characteristic));
    }

    @Override
    public Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged() {
        return characteristicChangedObserverSubject.getObservable();
    }

    @Override
    public Observable<java.lang.Void> getOnConnectionLost() {
        return connectionLostObserverSubject.getObservable();
    }

    @Override
    public Observable<Integer> getOnMtuSizeChanged() {
        return mtuSizeChangedObserverSubject.getObservable();
    }

    @Override
    public GenericBluetoothGattService getService(String serviceUuid) {
        GenericBluetoothDevice.GenericBluetoothDeviceConnection connection = this.connection;
        return connection == null
                ? null
                : connection.getService(serviceUuid);
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    @Override
    public Promise<Void> requestConnectionPriorityAsync(ConnectionPriority connectionPriority) {
        // This request has no completion callback, so its promise only reflects whether
        // requestConnectionPriority returned without throwing.
        if (!isReady()) {
            return Async.PromiseFromException(new IOException("not connected"));
        }

        return Async.first(() -> {
            connection.requestConnectionPriority(connectionPriority);
        });
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    @Override
    public Promise<Integer> requestMtuAsync(int mtu) {
        // The promise resolves with the MTU value passed to onMtuSizeChanged, which may differ
        // from the requested mtu.
        return executeRegularOperationAsync(
                requestMtuPromiseSource,
                genericBluetoothDeviceConnection -> genericBluetoothDeviceConnection.requestMtu(mtu));
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    @Override
    public Promise<java.lang.Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic) {
        return executeRegularOperationAsync(
                writeCharacteristicPromiseSource,
                genericBluetoothDeviceConnection -> genericBluetoothDeviceConnection.writeCharacteristic(characteristic));
    }

    // endregion

    // region constants

    /// Default timeout for disconnection to ensure gatt.close() gets called when gatt.disconnect() hangs.
    private static final int DISCONNECTION_TIMEOUT_MS = 10_000;

    // endregion

    // region constructors

    public GenericSyncAsyncBluetoothDeviceAdapter(GenericBluetoothDevice inner) {

        this.inner = inner;
        // connectAsyncInner replaces this, so callbacks are posted to the scheduler that was
        // current when connect was last called.
        this.scheduler = AsyncSchedulers.current();
    }

    // endregion

    // region non-public members

    private final GenericBluetoothDevice inner;
    /**
     * Set by a successful connectAsyncInner and reset to null only after close in disconnectAsync.
     */
    private GenericBluetoothDevice.GenericBluetoothDeviceConnection connection;
    /**
     * Last state posted by onConnectionStateChanged; it stays null until the first state callback.
     */
    private GenericBluetoothDevice.ConnectionState lastState;
    private AsyncScheduler scheduler;

    // Holds the PromiseSource of the currently running operation of one kind, if any.
    private static class PromiseSourceAccessor<T> {
        /**
         * Null when no operation of this kind is pending.
         */
        private PromiseSource<T> promiseSource;

        public void clear() {
            promiseSource = null;
        }

        public PromiseSource<T> get() {
            return promiseSource;
        }

        public void set(PromiseSource<T> promiseSource) {
            this.promiseSource = promiseSource;
        }
    }

    // The next 6 instances hold the "currently running" operation, if any (one per operation).
    private final PromiseSourceAccessor<java.lang.Void> connectionPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<java.lang.Void> disconnectPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Integer> requestMtuPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> discoverServicesPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<java.lang.Void> writeCharacteristicPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> enableCharacteristicNotificationPromiseSource = new PromiseSourceAccessor<>();

    // This is used in order not to forget clearing any operations in clearAllPendingCalls().
    private final List<PromiseSourceAccessor<?>> allPendingCalls = Arrays.asList(
            connectionPromiseSource,
            disconnectPromiseSource,
            requestMtuPromiseSource,
            discoverServicesPromiseSource,
            writeCharacteristicPromiseSource,
            enableCharacteristicNotificationPromiseSource
    );

    /**
     * These subjects are invoked only from tasks posted to the scheduler.
     */
    private final ObserverSubject<GenericBluetoothGattCharacteristic> characteristicChangedObserverSubject = new ObserverSubject<>();
    private final ObserverSubject<java.lang.Void> connectionLostObserverSubject = new ObserverSubject<>();
    private final ObserverSubject<Integer> mtuSizeChangedObserverSubject = new ObserverSubject<>();

    // This delegate handles callbacks from the GenericBluetoothDevice by completing the PromiseSources held above.
    private final GenericBluetoothDevice.GenericBluetoothDeviceDelegate bluetoothGattCallback = new GenericBluetoothDevice.GenericBluetoothDeviceDelegate() {

        /// Handles completion of operations bundling call to bluetoothGatt operation and subsequent PromiseSource.
        /// Inputs for full operation are call into bluetoothGatt and resulting callback.
        private <T> void handleRegularCallback(T callbackParameter, PromiseSourceAccessor<T> callbackPromiseSource) {

            // Posting means the accessors are read and cleared through the scheduler, not directly
            // on the thread that delivered the device callback.
            scheduler.post(() -> handleRegularCallbackInt(callbackParameter, callbackPromiseSource));
        }

        private <T> void handleRegularCallbackInt(T callbackParameter, PromiseSourceAccessor<T> callbackPromiseSource) {
            PromiseSource<T> promiseSource = callbackPromiseSource.get();
            // The accessor is cleared before completion, so a continuation can start the next
            // operation of the same kind without getting "another call is pending".
            callbackPromiseSource.clear();

            // This happens when clearAllPendingCalls already failed the call, or when a callback
            // arrives that nobody asked for, such as an MTU change; it is logged and dropped.
            if (promiseSource == null) {
                Log.e(TAG, "Unexpected callback.");
                return;
            }

            // trySetResult does nothing if the source was already completed, for example by a
            // failure.
            promiseSource.trySetResult(callbackParameter);
        }

        @Override
        public void onCharacteristicChanged(GenericBluetoothGattCharacteristic characteristic) {
            scheduler.post(() -> characteristicChangedObserverSubject.invoke(characteristic));
        }

        @Override
        public void onConnectionStateChanged(GenericBluetoothDevice.ConnectionState connectionState) {

            scheduler.post(() -> {

                // The state is stored before the switch, so continuations of the promises
                // completed below see it through isReady.
                lastState = connectionState;

                switch (connectionState) {
                    case Connected:

                        PromiseSource<java.lang.Void> localConnPromiseSource = connectionPromiseSource.get();
                        connectionPromiseSource.clear();
                        if (localConnPromiseSource != null) {
                            localConnPromiseSource.setResult(null);
                        }
                        break;

                    case Disconnected:

                        // The disconnect source is taken out before clearAllPendingCalls. That way
                        // it resolves successfully instead of failing with
                        // ConnectionLostException, while every other pending call is failed.
                        PromiseSource<java.lang.Void> promiseSource = disconnectPromiseSource.get();
                        disconnectPromiseSource.clear();
                        clearAllPendingCalls("new state disconnected");
                        if (promiseSource != null) {
                            promiseSource.trySetResult(null);
                        }

                        // Fires on every Disconnected state, including one caused by
                        // disconnectAsync.
                        connectionLostObserverSubject.invoke(null);
                        break;

                    default:
                        // nothing to be done.
                        break;
                }
            });
        }

        @Override
        public void onEnableCharacteristicNotificationCompleted() {
            handleRegularCallback(null, enableCharacteristicNotificationPromiseSource);
        }

        @Override
        public void onMtuSizeChanged(int mtuSize) {
            // One callback serves two purposes: it completes any pending requestMtuAsync and also
            // notifies the MTU observers. Both tasks are posted, with the pending request first.
            handleRegularCallback(mtuSize, requestMtuPromiseSource);
            scheduler.post(() -> mtuSizeChangedObserverSubject.invoke(mtuSize));
        }

        @Override
        public void onServicesDiscovered() {
            handleRegularCallback(null, discoverServicesPromiseSource);
        }

        @Override
        public void onWriteCharacteristicCompleted() {
            handleRegularCallback(null, writeCharacteristicPromiseSource);
        }
    };

    // clears all pending calls with exception
    private void clearAllPendingCalls(String reason) {
        // Each accessor is cleared before its source is failed, so error continuations can start a
        // new operation of that kind.
        for (PromiseSourceAccessor<?> promiseSourceWrapper : allPendingCalls) {
            PromiseSource<?> element = promiseSourceWrapper.get();
            if (element != null) {
                promiseSourceWrapper.clear();
                element.trySetException(new ConnectionLostException("Cancelled by different operation (" + reason + ")."));
            }
        }
    }

    // Connects and posts further callbacks to the current scheduler.
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private Promise<java.lang.Void> connectAsyncInner() {

        PromiseSource<java.lang.Void> connectionPromiseSource = this.connectionPromiseSource.get();
        // With a connection but no pending connect, the error is "Already connected."; with a
        // pending connect, it is "Connection pending." whether or not connection is set.
        if (this.connection != null || connectionPromiseSource != null) {
            return Async.PromiseFromException((connectionPromiseSource == null)
                    ? new IllegalStateException("Already connected.")
                    : new IllegalStateException("Connection pending."));
        }

        // This should already be safe at this point:
        for (PromiseSourceAccessor<?> pendingCall : allPendingCalls) {
            if (pendingCall.get() != null) {
                Log.w(TAG, "Unexpected pending call when connecting.");
                pendingCall.clear();
            }
        }

        PromiseSource<java.lang.Void> reentrantConnectionPromiseSource = new PromiseSource<>();
        // The source is registered before inner.connect, so a Connected callback arriving
        // immediately still finds it.
        this.connectionPromiseSource.set(reentrantConnectionPromiseSource);

        Promise<Void> connectionPromise = reentrantConnectionPromiseSource.getPromise();
        // Recaptured here so that every callback of the new connection is posted to the scheduler
        // current at connect time.
        this.scheduler = AsyncSchedulers.current();
        try {
            if (DEBUG)
                Log.d(TAG, "bleDevice.connectGatt");
            connection = inner.connect(bluetoothGattCallback);

            return connectionPromise;
        } catch (Exception e) {
            // The source is cleared on failure so a later connectAsync is not rejected as
            // "Connection pending.".
            this.connectionPromiseSource.clear();
            return Async.PromiseFromException(e);
        }
    }

    // Executes regular operation (i.e. any operation with PromiseSource paired with a single callback; discover services, mtu size changed, enable notifications, ...).
    private <T> Promise<T> executeRegularOperationAsync(PromiseSourceAccessor<T> promiseSourceAccessor, @NonNull Func1<GenericBluetoothDevice.GenericBluetoothDeviceConnection, Boolean, RuntimeException> bluetoothGattOperation) {

        // Checks run in order: readiness first, then the one-pending-call-per-kind rule, so a
        // disconnected adapter always reports "not connected".
        if (!isReady()) {
            return Async.PromiseFromException(new IOException("not connected"));
        }

        if (promiseSourceAccessor.get() != null) {
            return Async.PromiseFromException(new IllegalStateException("another call is pending"));
        }

        PromiseSource<T> newPromiseSource = new PromiseSource<>();
        promiseSourceAccessor.set(newPromiseSource);

        boolean started;
        try {
            // The operation returns whether the device accepted and started the request; the
            // result itself arrives later through the delegate.
            started = bluetoothGattOperation.invoke(this.connection);
        } catch (Exception e) {
            promiseSourceAccessor.clear();
            return Async.PromiseFromException(e);
        }

        if (!started) {
            // The accessor is cleared only if it still holds this call's source, so a source set
            // in the meantime by another caller is not discarded.
            if (promiseSourceAccessor.get() == newPromiseSource) {
                // nobody grabbed in the meantime.
                promiseSourceAccessor.clear();
            }
            return Async.PromiseFromException(new Exception("Couldn't start operation."));
        }

        return newPromiseSource.getPromise();
    }

    // Returns true if connected and no connection or disconnection is pending.
    private boolean isReady() {
        // All four conditions must hold. For example, between disconnectAsync and the Disconnected
        // callback, the pending disconnect source makes this false even though lastState is still
        // Connected.
        return connection != null
                && lastState == GenericBluetoothDevice.ConnectionState.Connected
                && connectionPromiseSource.get() == null
                && disconnectPromiseSource.get() == null;
    }

    // endregion
}
