package net.dalsalix.mc.ble;

/**
 * A callback-based BLE device, e.g. one that another platform layer provides. Wrap it with
 * GenericSyncAsyncBluetoothDeviceAdapter to get promises. The operations that return boolean
 * return false when they could not be started; otherwise their completion is reported to the
 * delegate.
 */
public interface GenericBluetoothDevice
{
    enum ConnectionState
    {
        Disconnected,
        Connecting,
        Connected,
        Disconnecting
    }

    interface GenericBluetoothDeviceDelegate
    {
        void onCharacteristicChanged(GenericBluetoothGattCharacteristic characteristic);

        void onConnectionStateChanged(ConnectionState connectionState);

        void onEnableCharacteristicNotificationCompleted();

        void onMtuSizeChanged(int mtuSize);

        void onServicesDiscovered();

        void onWriteCharacteristicCompleted();
    }

    interface GenericBluetoothDeviceConnection
    {
        void disconnect();

        /**
         * Releases the connection; called once it is disconnected or the disconnect timed out.
         */
        void close();

        boolean discoverServices();

        boolean enableCharacteristicNotification(GenericBluetoothGattCharacteristic characteristic);

        /**
         * Returns null if the device has no such service.
         */
        GenericBluetoothGattService getService(String serviceUuid);

        boolean requestConnectionPriority(GenericAsyncBluetoothDevice.ConnectionPriority priority);

        boolean requestMtu(int mtu);

        /**
         * Writes the value and write type already set on the characteristic.
         */
        boolean writeCharacteristic(GenericBluetoothGattCharacteristic characteristic);
    }

    /**
     * Starts connecting; the delegate receives the connection state and the completions of the
     * connection's operations.
     */
    GenericBluetoothDeviceConnection connect(GenericBluetoothDeviceDelegate delegate);
}
