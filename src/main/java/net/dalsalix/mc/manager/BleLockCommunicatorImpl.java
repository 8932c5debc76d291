/*
 * Opens a new BLE connection to one lock for each command and runs a caller-supplied command
 * function over it. A call looks up the device in the Bluetooth stack and wraps it in a GATT frame
 * adapter built from the advertising format's service configurations. That adapter goes through
 * the workaround, and a windowed transport sits on top. The command function receives the
 * transport as its data connection, and the transport is closed only after the command's promise
 * has settled. Only the stack and the advertising format are kept between calls; each call builds
 * its own device wrapper, adapter and transport.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormat;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func1;

import java.io.IOException;

import net.dalsalix.mc.ble.AsyncIoConnection;
import net.dalsalix.mc.ble.BleWorkarounds;
import net.dalsalix.mc.ble.BluetoothStack;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;
import net.dalsalix.mc.ble.TkBleIoConnectionAdapter;
import net.dalsalix.mc.ble.TkBleTransport;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Log;

/**
 * Runs each command over its own BLE transport connection: GATT device, frame adapter, the
 * reconnect workaround, then the transport, which is closed once the command has settled.
 */
public class BleLockCommunicatorImpl implements BleLockCommunicator {
    private static final String TAG = BleLockCommunicatorImpl.class.getSimpleName();

    /**
     * The window the transport suggests to the lock.
     */
    private static final int SUGGESTED_WINDOW_SIZE_NOF_FRAMES = 16;

    private final BluetoothStack bluetoothStack;
    private final TapkeyBleAdvertisingFormat advertisingFormat;

    public BleLockCommunicatorImpl(BluetoothStack bluetoothStack, TapkeyBleAdvertisingFormat advertisingFormat) {
        this.bluetoothStack = bluetoothStack;
        this.advertisingFormat = advertisingFormat;
    }

    @Override
    public <T> Promise<T> executeCommandAsync(
            String bluetoothAddress,
            String physicalLockId,
            Func1<? super AsyncDataConnection, ? extends Promise<T>, ? extends Exception> commandFunc,
            CancellationToken cancellationToken) {

        return Async.firstAsync(() -> {
            GenericAsyncBluetoothDevice device = bluetoothStack.getBluetoothDevice(bluetoothAddress);
            // A null device is how the stack reports that it can't provide the lock's device, so
            // the call ends here before any connection is attempted.
            if (device == null)
                throw new IOException("Bluetooth is not available.");

            Log.d(TAG, "Connecting to lock " + physicalLockId + " at " + bluetoothAddress + ".");

            AsyncIoConnection ioConnection = BleWorkarounds.applyDomWorkaround(
                    new TkBleIoConnectionAdapter(device, advertisingFormat.getGattServiceConfigs()), null);
            TkBleTransport transport = new TkBleTransport(ioConnection, SUGGESTED_WINDOW_SIZE_NOF_FRAMES);

            // The command function is given the transport itself as its AsyncDataConnection, and
            // it runs only after the connect step.
            return transport.connectAsync(cancellationToken)
                    .<T>continueAsyncOnUi(ignore -> commandFunc.invoke(transport))
                    // Closes after success and failure alike; the command's outcome is passed on.
                    .continueAsyncOnUiWithAsyncResult(result -> transport.closeAsync()
                            .catchOnUi(e -> {
                                // A failing close is only logged and mapped to null. This means it
                                // never replaces the command's own success or failure, which the
                                // next step rebuilds from result.
                                Log.w(TAG, "Couldn't close the connection to lock " + physicalLockId + ".", e);
                                return null;
                            })
                            .continueAsyncOnUi(ignore -> Async.PromiseFromAsyncResult(result)));
        });
    }
}
