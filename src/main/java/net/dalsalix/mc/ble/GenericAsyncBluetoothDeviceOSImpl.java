/*
 * Adapts an AsyncBluetoothDevice to the generic device interface. It wraps OS characteristics in
 * GenericBluetoothGattCharacteristicOSImpl and unwraps them again by casting wherever a generic
 * characteristic comes back in, so only wrappers made here are accepted. The connection-lost and
 * characteristic-changed observables are built once in the constructor from the inner device's
 * events. Service lookups read synchronously from the inner GATT, so they see only services that
 * have already been discovered, typically after discoverServicesAsync. Characteristic lookups
 * resolve with nothing found instead of failing.
 */
package net.dalsalix.mc.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.ObservableAdapter;

//### OS-specific (Android 4.3+) ###

@TargetApi(18)
public class GenericAsyncBluetoothDeviceOSImpl implements GenericAsyncBluetoothDevice
{
	/**
	 * Used only to open the connection in connectAsync.
	 */
	private final Context context;
	private final AsyncBluetoothDevice inner;

	private final Observable<Void> onConnectionLost;
	private final Observable<GenericBluetoothGattCharacteristic> onCharacteristicChanged;

	public GenericAsyncBluetoothDeviceOSImpl(Context context, AsyncBluetoothDevice inner)
	{
		this.context = context;
		this.inner = inner;
		// The mapper returns null for STATE_CONNECTED and an empty Holder for every other state
		// reported by the inner device.
		this.onConnectionLost = new ObservableAdapter<>(inner.getOnConnectionStateChanged(),
				state -> state == BluetoothProfile.STATE_CONNECTED ? null : new Holder<>() );
		// Each change event gets a new wrapper, so wrappers from different events are not the same
		// object.
		this.onCharacteristicChanged = new ObservableAdapter<>(inner.getOnCharacteristicChanged(),
                characteristic -> new Holder<>(new GenericBluetoothGattCharacteristicOSImpl(characteristic)));
	}

	/**
	 * A null priority fails with a NullPointerException at the switch; the default branch throws
	 * for any constant not listed.
	 */
	private int translateConnectionPriority(ConnectionPriority priority)
	{
		switch (priority)
		{
			case High: return BluetoothGatt.CONNECTION_PRIORITY_HIGH;
			case Medium: return BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
			case Low: return BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
			default: throw new UnsupportedOperationException();
		}
	}

	@Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	public Promise<Void> connectAsync()
	{
		return inner.connectAsync(this.context);
	}

	@Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	public Promise<Void> disconnectAsync()
	{
		return inner.disconnectAsync();
	}

	@Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	public Promise<Void> discoverServicesAsync()
	{
		return inner.discoverServicesAsync();
	}

	@Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	public Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic)
	{
		try
		{
			// A characteristic of another implementation throws ClassCastException here, which the
			// catch turns into a rejected promise.
			BluetoothGattCharacteristic innerCharacteristic =
					((GenericBluetoothGattCharacteristicOSImpl)characteristic).getInner();

			// The client characteristic configuration descriptor (0x2902) enables notifications; a
			// characteristic without it fails through the catch below.
			BluetoothGattDescriptor descriptor = innerCharacteristic.getDescriptor(UUID.fromString(BleUuidUtils.expandTo128BitUuid(0x2902)));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

			// Notification delivery is switched on locally before the descriptor write asks the
			// peripheral to send notifications.
			this.inner.getGatt().setCharacteristicNotification(innerCharacteristic, true);
			return this.inner.writeDescriptorAsync(descriptor);
		}
		catch (Exception e)
		{
			return Async.PromiseFromException(e);
		}
	}

	@Override
	public Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged()
	{
		return onCharacteristicChanged;
	}

	@Override
	public Observable<Void> getOnConnectionLost()
	{
		return onConnectionLost;
	}

	@Override
	public Observable<Integer> getOnMtuSizeChanged()
	{
		return inner.getOnMtuSizeChangedChanged();
	}

	@Override
	public GenericBluetoothGattService getService(String serviceUuid)
	{
		// UUID.fromString throws for a malformed string, and that is not caught here; a missing
		// service yields null.
		final BluetoothGattService service = this.inner.getGatt().getService(UUID.fromString(serviceUuid));
		if (service == null)
		{
			return null;
		}

		return new GenericBluetoothGattService()
		{
			@Override
			public Promise<GenericBluetoothGattCharacteristic> getCharacteristicAsync(String characteristicUuid)
			{
				// Looked up on the service captured when getService ran.
				final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));

				if (characteristic == null)
				{
					return Async.PromiseFromResult(null);
				}

				return Async.PromiseFromResult(new GenericBluetoothGattCharacteristicOSImpl(characteristic));
			}

			@Override
			public Promise<Map<String, GenericBluetoothGattCharacteristic>> getCharacteristicsAsync(String[] characteristicUuids)
			{
				// Looks up the characteristics one after another and collects the ones found.
				Promise<Void> promise = Async.PromiseFromResult(null);
				final Map<String, GenericBluetoothGattCharacteristic> characteristics = new HashMap<>();

				// Each lookup is chained onto the previous one, so they run in order; an empty
				// array resolves with an empty map, and a repeated UUID just overwrites its own
				// entry.
				for(final String characteristicUuid : characteristicUuids)
				{
					promise = promise.continueAsyncOnUi(ignored -> getCharacteristicAsync(characteristicUuid)
						.continueOnUi(characteristic -> {
							if (characteristic != null)
							{
								// Keyed by the caller's string rather than a normalized UUID, so
								// map lookups must use the same spelling.
								characteristics.put(characteristicUuid, characteristic);
							}

							return null;
						}));
				}

				return promise.continueOnUi(ignored -> characteristics);
			}
		};
	}

	@Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	public Promise<Void> requestConnectionPriorityAsync(ConnectionPriority priority)
	{
		// The translated OS constant goes to the inner request, and asVoid drops whatever result
		// that request gives.
		return Async.<Integer>first(() -> translateConnectionPriority(priority))
				.continueAsyncOnUi(prio -> inner.requestConnectionPriorityAsync(prio))
				.asVoid();
	}

	@Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	public Promise<Integer> requestMtuAsync(int mtu)
	{
		return inner.requestMtuAsync(mtu);
	}

	/**
	 * The cast runs outside any try, so a foreign characteristic implementation throws
	 * ClassCastException synchronously instead of producing a rejected promise.
	 */
	@Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	public Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic)
	{
		// The characteristic is expected to come from this implementation.

		return this.inner.writeCharacteristicAsync(((GenericBluetoothGattCharacteristicOSImpl)characteristic).getInner());
	}
}
