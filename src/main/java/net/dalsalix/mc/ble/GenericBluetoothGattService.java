package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Promise;

import java.util.Map;

/**
 * A GATT service of a connected device.
 */
public interface GenericBluetoothGattService
{
    /**
     * Gives null when the service has no such characteristic.
     */
    Promise<GenericBluetoothGattCharacteristic> getCharacteristicAsync(String characteristicUuid);

    /**
     * Gives the characteristics found, keyed by the UUID strings as passed.
     */
    Promise<Map<String, GenericBluetoothGattCharacteristic>> getCharacteristicsAsync(String[] characteristicUuids);
}
