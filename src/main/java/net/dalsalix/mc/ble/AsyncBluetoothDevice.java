package net.dalsalix.mc.ble;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

/**
 * Promise-based access to one GATT connection. Each kind of operation allows only one pending call
 * at a time; starting a second one fails instead of being queued. Pending calls are failed when
 * the link drops or when disconnectAsync is called. Connect fails while a connection object
 * exists, even if the link has dropped, so a caller must disconnect before connecting again. The
 * characteristic-changed and MTU observables deliver events only while connected and while no
 * connect or disconnect is pending. requestConnectionPriorityAsync has no completion callback, so
 * its result is only whether the platform accepted the request. It is not the negotiated outcome.
 * Operations other than connect and disconnect fail with IOException when called while not
 * connected.
 */
public interface AsyncBluetoothDevice {
    /**
     * Initiates a connection to the device.
     *
     * @param context              The context to use when binding to the device.
     * @throws IllegalStateException if not disconnected (gatt != null) or if a pending connection/ disconnection attempt exists.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    Promise<Void> connectAsync(Context context);

    /**
     * Disconnects from the device. All pending calls get aborted and disconnection is performed
     * immediately.
     *
     * @return Promise completed either on success or exception on failure. Success is also returned
     * if device is already disconnected.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    Promise<Void> disconnectAsync();

    /**
     * Attempts to discover services on connected device.
     *
     * @return Promise completed either on success or exception on failure.
     * @throws IOException           if not connected to a device
     * @throws IllegalStateException if a discovery attempt is pending.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    Promise<Void> discoverServicesAsync();

    /**
     * Gets the Gatt connection to the device.
     *
     * @return The connection or null if disconnected.
     */
    BluetoothGatt getGatt();

    /**
     * Gets an observable which signals when a characteristic changed.
     *
     * @return Observable.
     */
    Observable<BluetoothGattCharacteristic> getOnCharacteristicChanged();

    /**
     * Gets an observable which signals when the connection state changed.
     *
     * @return Observable.
     */
    Observable<Integer> getOnConnectionStateChanged();

    /**
     * Gets an observable which signals when the MTU size changed.
     *
     * @return Observable.
     */
    Observable<Integer> getOnMtuSizeChangedChanged();

    /**
     * Attempts to read characteristic value from connected device.
     *
     * @param characteristic characteristic to read value from.
     * @return Promise completed either on success or exception on failure.
     * @throws IOException           if not connected to a device
     * @throws IllegalStateException if another read attempt is pending.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    Promise<BluetoothGattCharacteristic> readCharacteristicAsync(BluetoothGattCharacteristic characteristic);

    /**
     * Attempts to read descriptor value from connected device.
     *
     * @param descriptor descriptor to read value from.
     * @return Promise completed either on success or exception on failure.
     * @throws IOException           if not connected to a device
     * @throws IllegalStateException if another read attempt is pending.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    Promise<BluetoothGattDescriptor> readDescriptorAsync(BluetoothGattDescriptor descriptor);

    /**
     * Requests a connection priority.
     *
     * @param connectionPriority The priority to use.
     * @return Promise to signal that the operation was invoked.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    Promise<Boolean> requestConnectionPriorityAsync(int connectionPriority);

    /**
     * Attempts to change device MTU.
     *
     * @param mtu new mtu size.
     * @return Promise completed either on success or exception on failure.
     * @throws IOException           if not connected to a device
     * @throws IllegalStateException if another requestMtu attempt is pending.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    Promise<Integer> requestMtuAsync(int mtu);

    /**
     * Attempts to write characteristic value to connected device.
     *
     * @param characteristic characteristic to write.
     * @return Promise completed either on success or exception on failure.
     * @throws IOException           if not connected to a device
     * @throws IllegalStateException if another write attempt is pending.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    Promise<Void> writeCharacteristicAsync(BluetoothGattCharacteristic characteristic);

    /**
     * Attempts to write descriptor value to connected device.
     *
     * @param descriptor descriptor to write to.
     * @return Promise completed either on success or exception on failure.
     * @throws IOException           if not connected to a device
     * @throws IllegalStateException if another write attempt is pending.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    Promise<Void> writeDescriptorAsync(BluetoothGattDescriptor descriptor);
}
