package net.dalsalix.mc.ble;

/**
 * A GATT characteristic of a connected device.
 */
public interface GenericBluetoothGattCharacteristic
{
    /**
     * The GATT property bits, e.g. 8 for write and 16 for notify.
     */
    int getProperties();

    String getUuid();

    byte[] getValue();

    void setValue(byte[] value);

    /**
     * true writes with response, false without.
     */
    void setWriteType(boolean withResponse);
}
