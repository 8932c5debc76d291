/*
 * Exposes an Android BluetoothGattCharacteristic through the generic interface by delegating reads
 * and writes to the wrapped object. It also hands that object back through getInner so the device
 * implementation can pass it to OS calls.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Wraps an OS-level BluetoothGattCharacteristic.
 */
@TargetApi(18)
class GenericBluetoothGattCharacteristicOSImpl implements GenericBluetoothGattCharacteristic
{
	private final BluetoothGattCharacteristic inner;

	public GenericBluetoothGattCharacteristicOSImpl(BluetoothGattCharacteristic inner)
	{
		this.inner = inner;
	}

	public BluetoothGattCharacteristic getInner()
	{
		return inner;
	}

	@Override
	public int getProperties()
	{
		return inner.getProperties();
	}

	@Override
	public String getUuid()
	{
		// Java's UUID.toString gives the lowercase hyphenated form.
		return inner.getUuid().toString();
	}

	@Override
	public byte[] getValue()
	{
        return inner.getValue();
	}

	@Override
	public void setValue(byte[] value)
	{
		inner.setValue(value);
	}

	@Override
	public void setWriteType(boolean withResponse)
	{
		// True maps to the acknowledged default write type, and false to a write without response.
		inner.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	}

}
