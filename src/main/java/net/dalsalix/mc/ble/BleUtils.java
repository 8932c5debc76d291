/*
 * Wraps an AsyncBluetoothDevice built on Android's BluetoothGatt in a decorator that logs each
 * GATT operation and device event at info level while forwarding every call to the inner device.
 * Each operation goes through execAsync, which logs a start line, then a failure line before
 * rethrowing or a completion line before returning the result. Connection state, characteristic
 * and MTU events are logged by three private observers attached lazily, by connectAsync or by the
 * first addObserver on a wrapper observable. cleanup detaches them on disconnect or after a failed
 * connect, and getGatt is forwarded without logging.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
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
 * Bluetooth low energy related utilities which are compatible with API 18+
 */
public class BleUtils {

    /**
     * Tag for Log.i; every message is further prefixed with AsyncBluetoothDevice.
     */
    private final static String LOG_TAG = "BleUtils";


    /**
     * Creates an <see cref="AsyncBluetoothDevice" /> which logs information about operations
     * invoked on the specified inner <see cref="AsyncBluetoothDevice" />.
     *
     * @param inner The inner bluetooth device.
     * @return The logging bluetooth device.
     */
    @TargetApi(18)
    public static AsyncBluetoothDevice applyLogging(AsyncBluetoothDevice inner){

        // Each call builds a separate wrapper with its own registration fields, so logging state
        // is not shared between two wrappers of the same inner device.
        return new AsyncBluetoothDevice() {
            // Null means the matching logging observer is not attached to the inner device;
            // connectAsync, the addObserver methods and cleanup all check these fields before
            // acting, which keeps each logging observer attached at most once.
            private ObserverRegistration onConnectionStateChangedObserverRegistration = null;
            private ObserverRegistration onCharacteristicChangedObserverRegistration = null;
            private ObserverRegistration onMtuSizeChangedObserverRegistration = null;

            // Connection state is logged as the raw integer the inner device reports.
            private final Action1<Integer, RuntimeException> connectionStateChangedObserver = connectionState -> {
                log("connectionStateChanged: " + connectionState);
            };

            private final Action1<BluetoothGattCharacteristic, RuntimeException> characteristicChangedObserver = characteristic -> {
                log("characteristicChanged: " + formatCharacteristic(characteristic));
            };

            private final Action1<Integer, RuntimeException> mtuSizeChangedObserver = mtuSize -> {
                log("mtuSizeChanged: " + mtuSize);
            };

            // Closes each logging registration that is set and nulls it so a later connect or
            // addObserver attaches the observer again; registrations that callers got from the
            // wrapper observables stay open.
            private void cleanup() {
                if (onConnectionStateChangedObserverRegistration != null) {
                    onConnectionStateChangedObserverRegistration.close();
                    onConnectionStateChangedObserverRegistration = null;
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


            // Runs the operation through Async.firstAsync; the failure handler logs and rethrows,
            // so the returned promise fails with the same exception, and the success step logs and
            // returns the result unchanged. inOut adds the outgoing value to the start line and
            // onSuccess turns the result into text for the completion line; either may be null to
            // leave that part out.
            private <TOut> Promise<TOut> execAsync(
                    Func<Promise<TOut>, RuntimeException> operation,
                    String operationName,
                    String inOut,
                    Func1<TOut, String, RuntimeException> onSuccess
            ){
                // For requestMtuAsync(185) the start line reads "requestMtuAsync start Out: 185".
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

            // Joins the UUID and the current value in hex with a comma; a null UUID prints as null
            // through String.valueOf.
            @NonNull
            private String formatCharacteristic(BluetoothGattCharacteristic characteristic) {
                return String.valueOf(characteristic.getUuid()) + ", " + CodecUtils.toHex(characteristic.getValue());
            }

            private void log(String message) {
                Log.i(LOG_TAG, "AsyncBluetoothDevice: " + message);
            }


            // Attaches the three logging observers before connecting so events raised during the
            // attempt are logged; on failure cleanup detaches them and the exception is rethrown,
            // leaving the caller's promise failed.
            @Override
            @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<Void> connectAsync(Context context) {
                if (onConnectionStateChangedObserverRegistration == null) {
                    onConnectionStateChangedObserverRegistration = inner.getOnConnectionStateChanged().addObserver(connectionStateChangedObserver);
                }

                if (onCharacteristicChangedObserverRegistration == null) {
                    onCharacteristicChangedObserverRegistration = inner.getOnCharacteristicChanged().addObserver(characteristicChangedObserver);
                }

                if (onMtuSizeChangedObserverRegistration == null) {
                    onMtuSizeChangedObserverRegistration = inner.getOnMtuSizeChangedChanged().addObserver(mtuSizeChangedObserver);
                }

                return execAsync(
                        () -> inner.connectAsync(context),
                        "connectAsync",
                        null,
                        null
                ).catchOnUi(ex -> {
                    cleanup();
                    throw ex;
                });
            }

            // cleanup runs before the inner disconnect starts, so events the inner device raises
            // after this point are not logged by this wrapper unless a new connect or addObserver
            // attaches the observers again.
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

            // Returned as is, without a log line, so calls made directly on the returned
            // BluetoothGatt are not logged by this wrapper.
            @Override
            public BluetoothGatt getGatt() {
                return inner.getGatt();
            }

            // A new Observable object is built on every call, but all of them share the wrapper's
            // registration field, so the logging observer is still attached only once however many
            // are made.
            @Override
            public Observable<BluetoothGattCharacteristic> getOnCharacteristicChanged() {
                return new Observable<BluetoothGattCharacteristic>() {
                    @Override
                    public ObserverRegistration addObserver(Action1<BluetoothGattCharacteristic, ? extends RuntimeException> action) {
                        // Lazily attaches the logging observer, then registers the caller's action
                        // on the inner observable and returns that registration, so closing it
                        // removes only the caller's action.
                        if (onCharacteristicChangedObserverRegistration == null) {
                            onCharacteristicChangedObserverRegistration = inner.getOnCharacteristicChanged().addObserver(characteristicChangedObserver);
                        }

                        return inner.getOnCharacteristicChanged().addObserver(action);
                    }
                };
            }

            // Same attach-then-forward pattern as getOnCharacteristicChanged, applied to
            // connection state changes.
            @Override
            public Observable<Integer> getOnConnectionStateChanged() {
                return new Observable<Integer>() {
                    @Override
                    public ObserverRegistration addObserver(Action1<Integer, ? extends RuntimeException> action) {
                        if (onConnectionStateChangedObserverRegistration == null) {
                            onConnectionStateChangedObserverRegistration = inner.getOnConnectionStateChanged().addObserver(connectionStateChangedObserver);
                        }

                        return inner.getOnConnectionStateChanged().addObserver(action);
                    }
                };
            }

            @Override
            public Observable<Integer> getOnMtuSizeChangedChanged() {
                return new Observable<Integer>() {
                    @Override
                    public ObserverRegistration addObserver(Action1<Integer, ? extends RuntimeException> action) {
                        if (onMtuSizeChangedObserverRegistration == null) {
                            onMtuSizeChangedObserverRegistration = inner.getOnMtuSizeChangedChanged().addObserver(mtuSizeChangedObserver);
                        }

                        return inner.getOnMtuSizeChangedChanged().addObserver(action);
                    }
                };
            }

            // The completion line shows the characteristic the inner read resolves with, formatted
            // as UUID and hex value.
            @Override
            @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<BluetoothGattCharacteristic> readCharacteristicAsync(BluetoothGattCharacteristic characteristic) {
                return execAsync(
                        () -> inner.readCharacteristicAsync(characteristic),
                        "readCharacteristicAsync",
                        null,
                        readCharacteristic -> formatCharacteristic(readCharacteristic)
                );
            }

            // Only the operation name is logged; neither the descriptor nor its value appears.
            @Override
            @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<BluetoothGattDescriptor> readDescriptorAsync(BluetoothGattDescriptor descriptor) {
                return execAsync(
                        () -> inner.readDescriptorAsync(descriptor),
                        "readDescriptorAsync",
                        null,
                        null
                );
            }

            // Logs the integer priority as the outgoing value; the Boolean result is not logged.
            @RequiresApi(21)
            @Override
            @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<Boolean> requestConnectionPriorityAsync(int priority) {
                return execAsync(
                        () -> inner.requestConnectionPriorityAsync(priority),
                        "requestConnectionPriorityAsync",
                        priority + "",
                        null
                );
            }


            // Logs both the requested MTU and the MTU the inner device resolves with.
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
            // value being sent.
            @Override
            @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<Void> writeCharacteristicAsync(BluetoothGattCharacteristic characteristic) {
                return execAsync(
                        () -> inner.writeCharacteristicAsync(characteristic),
                        "writeCharacteristicAsync",
                        formatCharacteristic(characteristic),
                        null
                );
            }

            // Logs only start, completion or failure, not the descriptor.
            @Override
            @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            public Promise<Void> writeDescriptorAsync(BluetoothGattDescriptor descriptor) {
                return execAsync(
                        () -> inner.writeDescriptorAsync(descriptor),
                        "writeDescriptorAsync",
                        null,
                        null
                );
            }
        };
    }
}
