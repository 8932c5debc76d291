package net.dalsalix.mc.ble;

import android.Manifest;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

/**
 * An abstraction around BluetoothDevice.
 *
 * Compared to the OS-level API, differences are:
 * * Most or all functions return Promise<>.
 * * Functions are added for waiting on various events.
 * * Most arguments are replaced with simplified higher-level types.
 */
public interface GenericAsyncBluetoothDevice
{
    //### Connection Priority ###

    enum ConnectionPriority
    {
        /**
         * Mapped to BluetoothGatt HIGH, BALANCED and LOW_POWER by the OS implementation.
         */
        High,
        Medium,
        Low
    }

    //### Functions ###

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	Promise<Void> connectAsync();

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	Promise<Void> disconnectAsync();

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	Promise<Void> discoverServicesAsync();

    /**
     * Wait for a GATT characteristic to change; i.e. send data
     * up to the central device.
     * @return the observable
     */
    Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged();

    /**
     * Fires when the connection to the device is lost.
     * @return the observable
     */
	Observable<Void> getOnConnectionLost();

	/**
	 * Waits for the MTU size to change
	 *
	 * @return the observable
	 */
	Observable<Integer> getOnMtuSizeChanged();

    /**
     * Callers treat a null result as "service not present on the device".
     */
    GenericBluetoothGattService getService(String serviceUuid);

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	Promise<Void> requestConnectionPriorityAsync(ConnectionPriority priority);

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    Promise<Integer> requestMtuAsync(int mtu);

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic);

    /**
     * Writes the value and write type already set on the characteristic, so set both before
     * calling.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic);
}
