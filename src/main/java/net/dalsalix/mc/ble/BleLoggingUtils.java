/*
 * Wraps a GenericAsyncBluetoothDevice in a decorator that writes an info log line for each
 * operation and device event while forwarding every call to the inner device. Operations go
 * through execAsync or execSync, which log a start line, then either a failure line before
 * rethrowing or a completion line before passing the result back. Events are logged by three
 * private observers attached to the inner device's observables lazily, by connectAsync or by the
 * first addObserver on a wrapper observable. They are detached by cleanup, which runs on
 * disconnect and on a failed connect, and the three registration fields are the shared state that
 * keeps each logging observer attached at most once.
 */
package net.dalsalix.mc.ble;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.Log;

/**
 * Logs operations and events of BLE devices.
 */
public class BleLoggingUtils {
    /**
     * Tag passed to Log.i for every line; each message is further prefixed with the wrapped type's
     * name in log.
     */
    private static final String TAG = "BleLoggingUtils";

    /**
     * Each call returns a new wrapper with its own registration state, so two wrappers around the
     * same inner device each attach their own logging observers and can log the same event twice.
     */
    public static GenericAsyncBluetoothDevice applyLogging(GenericAsyncBluetoothDevice inner){
        return new GenericAsyncBluetoothDevice() {

            // Registration of the logging observer on the inner device's connection-lost event;
            // null means it is not attached, and connectAsync, the wrapper observable and cleanup
            // all test this before acting so the observer is attached at most once at a time.
            private ObserverRegistration onConnectionLostObserverRegistration = null;
            private ObserverRegistration onCharacteristicChangedObserverRegistration = null;
            private ObserverRegistration onMtuSizeChangedObserverRegistration = null;

            // Logging-only observers that are never handed to callers; the same instance of each
            // is reused every time it is attached.
            private final Action1<Void, RuntimeException> connectionLostObserver = ignored -> {
                log("onConnectionLost");
            };

            private final Action1<GenericBluetoothGattCharacteristic, RuntimeException> characteristicChangedObserver = characteristic -> {
                log("onCharacteristicChanged: " + formatCharacteristic(characteristic));
            };

            private final Action1<Integer, RuntimeException> mtuSizeChangedObserver = mtuSize -> {
                log("onMtuSizeChanged: " + mtuSize);
            };

            // Attaches the characteristic logging observer on first use, then registers the
            // caller's action directly on the inner observable, so the returned registration
            // belongs to the inner device and closing it leaves the logging observer in place.
            private final Observable<GenericBluetoothGattCharacteristic> onCharacteristicChangedObservable = action -> {
                if (onCharacteristicChangedObserverRegistration == null) {
                    onCharacteristicChangedObserverRegistration = inner.getOnCharacteristicChanged().addObserver(characteristicChangedObserver);
                }

                return inner.getOnCharacteristicChanged().addObserver(action);
            };

            // Same lazy attach-then-forward pattern as the characteristic observable, applied to
            // MTU changes.
            private final Observable<Integer> onMtuSizeChangedObservable = action -> {
                if (onMtuSizeChangedObserverRegistration == null) {
                    onMtuSizeChangedObserverRegistration = inner.getOnMtuSizeChanged().addObserver(mtuSizeChangedObserver);
                }

                return inner.getOnMtuSizeChanged().addObserver(action);
            };

            private final Observable<Void> onConnectionLostObservable = action -> {
                if (onConnectionLostObserverRegistration == null) {
                    onConnectionLostObserverRegistration = inner.getOnConnectionLost().addObserver(connectionLostObserver);
                }

                return inner.getOnConnectionLost().addObserver(action);
            };

            // Closes and clears each logging registration that is set; nulling the fields is what
            // lets a later connectAsync or addObserver attach the logging observers again, while
            // caller registrations made through the wrapper observables stay open.
            private void cleanup() {
                if (onConnectionLostObserverRegistration != null) {
                    onConnectionLostObserverRegistration.close();
                    onConnectionLostObserverRegistration = null;
                }

                if (onCharacteristicChangedObserverRegistration != null) {
                    onCharacteristicChangedObserverRegistration.close();
                    onCharacteristicChangedObserverRegistration = null;
                }

                if (onMtuSizeChangedObserverRegistration != null) {
                    onMtuSizeChangedObserverRegistration.close();
                    onMtuSizeChangedObserverRegistration = null;
                }
            }

            // Runs the operation through Async.firstAsync and chains logging onto its promise: the
            // failure handler logs the exception and rethrows it so the returned promise still
            // fails with the same error, and the success step logs and returns the result
            // unchanged. inOut, if not null, adds the outgoing value to the start line; onSuccess,
            // if not null, turns the result into text for the completion line.
            private <TOut> Promise<TOut> execAsync(
                    Func<Promise<TOut>, RuntimeException> operation,
                    String operationName,
                    String inOut,
                    Func1<TOut, String, RuntimeException> onSuccess
            ){
                // For requestMtuAsync(247) this writes "requestMtuAsync start Out: 247".
                log(operationName + " start" + (inOut != null ? " Out: " + inOut : ""));
                return Async.firstAsync(operation).catchOnUi((ex) ->
                {
                    log(operationName + " failed. " + ex);
                    throw ex;
                }).continueOnUi((result) ->
                {
                    log(operationName + " completed" + (onSuccess != null ? ("In: " + onSuccess.invoke(result)) : ""));
                    return result;
                });

            }

            // Synchronous counterpart of execAsync with the same log lines. Catching Exception and
            // rethrowing it compiles without a throws clause because the operation can only throw
            // RuntimeException, so Java rethrows it with that precise type.
            private <TOut> TOut execSync(
                    Func<TOut, RuntimeException> operation,
                    String operationName,
                    String inOut,
                    Func1<TOut, String, RuntimeException> onSuccess
            ){
                log(operationName + " start" + (inOut != null ? " Out: " + inOut : ""));
                TOut result;

                try {
                    result = operation.invoke();
                } catch (Exception ex) {
                    log(operationName + " failed. " + ex);
                    throw ex;
                }

                log(operationName + " completed" +
                        (onSuccess != null ? ("In: " + onSuccess.invoke(result)) : ""));

                return result;
            }

            // Builds the log text for a characteristic from its UUID and its current value in hex,
            // joined by a comma; String.valueOf prints a null UUID as null.
            private String formatCharacteristic(GenericBluetoothGattCharacteristic characteristic) {
                return String.valueOf(characteristic.getUuid()) + ", " + CodecUtils.toHex(characteristic.getValue());
            }

            private void log(String message) {
                Log.i(TAG, "GenericAsyncBluetoothDevice: " + message);
            }

            // Attaches all three logging observers before connecting so events the inner device
            // raises during the attempt are logged; if the connect fails, cleanup detaches them
            // and the exception is rethrown so the caller still sees the failure.
            @Override
            @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<Void> connectAsync() {
                if (onConnectionLostObserverRegistration == null) {
                    onConnectionLostObserverRegistration = inner.getOnConnectionLost().addObserver(connectionLostObserver);
                }

                if (onCharacteristicChangedObserverRegistration == null) {
                    onCharacteristicChangedObserverRegistration = inner.getOnCharacteristicChanged().addObserver(characteristicChangedObserver);
                }

                if (onMtuSizeChangedObserverRegistration == null) {
                    onMtuSizeChangedObserverRegistration = inner.getOnMtuSizeChanged().addObserver(mtuSizeChangedObserver);
                }

                return execAsync(
                        inner::connectAsync,
                        "connectAsync",
                        null,
                        null
                ).catchOnUi(ex -> {
                    cleanup();
                    throw ex;
                });
            }

            // Detaches the logging observers before the inner disconnect starts, so events raised
            // from then on are not logged by this wrapper until a connect or addObserver attaches
            // them again.
            @Override
            @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<Void> disconnectAsync() {
                cleanup();
                return execAsync(
                        inner::disconnectAsync,
                        "disconnectAsync",
                        null,
                        null
                );
            }

            @Override
            @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<Void> discoverServicesAsync() {
                return execAsync(
                        inner::discoverServicesAsync,
                        "discoverServicesAsync",
                        null,
                        null
                );
            }

            @Override
            @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic) {
                return execAsync(
                        () -> inner.enableCharacteristicNotificationAsync(characteristic),
                        "enableCharacteristicNotificationAsync",
                        null,
                        null
                );
            }

            // The same wrapper observable instance is returned on every call.
            @Override
            public Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged() {
                return onCharacteristicChangedObservable;
            }

            @Override
            public Observable<Void> getOnConnectionLost() {
                return onConnectionLostObservable;
            }

            @Override
            public Observable<Integer> getOnMtuSizeChanged() {
                return onMtuSizeChangedObservable;
            }

            @Override
            public GenericBluetoothGattService getService(String serviceUuid) {
                // getService is synchronous, so it goes through execSync instead of execAsync.
                return execSync(
                        () -> inner.getService(serviceUuid),
                        "getService",
                        null,
                        null
                );
            }

            // The priority is turned into text by string concatenation, so its toString text, or
            // null, appears on the start line.
            @Override
            @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<Void> requestConnectionPriorityAsync(GenericAsyncBluetoothDevice.ConnectionPriority priority) {
                return execAsync(
                        () -> inner.requestConnectionPriorityAsync(priority),
                        "requestConnectionPriorityAsync",
                        priority + "",
                        null
                );
            }

            // Both the requested MTU and the MTU the inner device resolves with are logged, the
            // latter through the onSuccess formatter.
            @Override
            @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<Integer> requestMtuAsync(int mtu) {
                return execAsync(
                        () -> inner.requestMtuAsync(mtu),
                        "requestMtuAsync",
                        mtu + "",
                        out -> out + ""
                );
            }



            // The characteristic is formatted before the write starts, so the start line shows the
            // UUID and value as they are when the call is made.
            @Override
            @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic) {
                return execAsync(
                        () -> inner.writeCharacteristicAsync(characteristic),
                        "writeCharacteristicAsync",
                        formatCharacteristic(characteristic),
                        null
                );
            }
        };

    }
}
