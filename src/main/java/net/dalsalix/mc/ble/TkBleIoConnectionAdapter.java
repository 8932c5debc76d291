/*
 * connectAsync first subscribes to the device's characteristic, connection-lost and MTU events,
 * then chains connect, service discovery, service selection, characteristic lookup and enabling
 * notifications. Each step starts with a cancellation check. The chosen service config and the
 * write characteristic are shared state: incoming notifications are forwarded only while a config
 * is set, and transmitAsync relies on a resolved connectAsync. closeAsync drops the subscriptions
 * and that state before it asks the device to disconnect.
 */
package net.dalsalix.mc.ble;

import android.Manifest;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.ble.TapkeyBleGattServiceConfig;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.io.IOException;
import java.util.List;

import net.dalsalix.mc.utils.ObserverSubject;

/**
 * Frames over GATT for the BLE transport: each frame sent is one write of the lock service's
 * central-to-peripheral characteristic, each frame received one notification of its
 * peripheral-to-central characteristic. The service is the first of the configured ones that the
 * device offers.
 */
public class TkBleIoConnectionAdapter implements AsyncIoConnection
{
    /**
     * Bytes of an ATT packet that carry no characteristic value.
     */
    private static final int ATT_HEADER_SIZE = 3;

    /**
     * The ATT MTU before any exchange.
     */
    private static final int DEFAULT_MTU = 23;

    private final GenericAsyncBluetoothDevice device;
    private final List<TapkeyBleGattServiceConfig> serviceConfigs;

    private final ObserverSubject<byte[]> dataReceived = new ObserverSubject<>();
    private final ObserverSubject<Void> connectionLost = new ObserverSubject<>();

    private TapkeyBleGattServiceConfig serviceConfig;
    private GenericBluetoothGattCharacteristic centralToPeripheral;
    /**
     * Until the device reports an MTU change, frames are 23 - 3 = 20 bytes.
     */
    private int maxFrameSize = DEFAULT_MTU - ATT_HEADER_SIZE;

    private ObserverRegistration characteristicChangedRegistration;
    private ObserverRegistration connectionLostRegistration;
    private ObserverRegistration mtuSizeChangedRegistration;

    public TkBleIoConnectionAdapter(GenericAsyncBluetoothDevice device, List<TapkeyBleGattServiceConfig> serviceConfigs)
    {
        this.device = device;
        this.serviceConfigs = serviceConfigs;
    }

    public GenericAsyncBluetoothDevice getBluetoothDevice()
    {
        return device;
    }

    /**
     * The service in use, or null while not connected.
     */
    public TapkeyBleGattServiceConfig getServiceConfig()
    {
        return serviceConfig;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public Promise<Void> connectAsync(CancellationToken cancellationToken)
    {
        // Reconnecting first drops the previous subscriptions, so no event reaches the subjects
        // twice.
        removeObservers();

        characteristicChangedRegistration = device.getOnCharacteristicChanged().addObserver(characteristic -> {
            // The field is read once, so the null check and the UUID check see the same config
            // even if closeAsync clears it in between.
            TapkeyBleGattServiceConfig config = serviceConfig;
            // UUIDs are compared ignoring case, and notifications arriving before a service is
            // chosen are dropped.
            if (config != null && config.getPeripheralToCentralCharacteristicUuid().equalsIgnoreCase(characteristic.getUuid()))
                dataReceived.invoke(characteristic.getValue());
        });
        connectionLostRegistration = device.getOnConnectionLost().addObserver(connectionLost::invoke);
        // The MTU includes the ATT header. For example, an MTU of 185 gives frames of 182 bytes.
        mtuSizeChangedRegistration = device.getOnMtuSizeChanged().addObserver(mtu -> maxFrameSize = mtu - ATT_HEADER_SIZE);

        // Each continueAsyncOnUi step starts only after the promise before it resolves, so the
        // device operations run strictly in sequence.
        return Async.firstAsync(device::connectAsync)
                .continueAsyncOnUi(ignore -> {
                    // Cancellation is only checked between steps; it does not abort a device
                    // operation already under way.
                    cancellationToken.throwIfCancellationRequested();
                    return device.discoverServicesAsync();
                })
                .continueAsyncOnUi(ignore -> {
                    cancellationToken.throwIfCancellationRequested();
                    // The list order is the preference: the first configured service the device
                    // offers wins.
                    for (TapkeyBleGattServiceConfig config : serviceConfigs) {
                        GenericBluetoothGattService service = device.getService(config.getServiceUuid());
                        if (service != null) {
                            // The config is set before the characteristics resolve, so
                            // notifications that match its peripheral-to-central UUID are
                            // forwarded from this point on.
                            serviceConfig = config;
                            return service.getCharacteristicsAsync(new String[]{
                                    config.getCentralToPeripheralCharacteristicUuid(),
                                    config.getPeripheralToCentralCharacteristicUuid()});
                        }
                    }
                    throw new IOException("The device offers no lock service.");
                })
                .continueAsyncOnUi(characteristics -> {
                    cancellationToken.throwIfCancellationRequested();
                    // Both lookups use the same UUID strings that were passed to
                    // getCharacteristicsAsync, which is how that call keys its map.
                    GenericBluetoothGattCharacteristic peripheralToCentral =
                            characteristics.get(serviceConfig.getPeripheralToCentralCharacteristicUuid());
                    centralToPeripheral = characteristics.get(serviceConfig.getCentralToPeripheralCharacteristicUuid());
                    if (peripheralToCentral == null || centralToPeripheral == null)
                        throw new IOException("The lock service lacks a characteristic.");

                    // connectAsync resolves only once notifications are on, so no received frame
                    // is missed after it resolves.
                    return device.enableCharacteristicNotificationAsync(peripheralToCentral);
                });
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken)
    {
        return Async.firstAsync(() -> {
            cancellationToken.throwIfCancellationRequested();
            // With response, so each frame is confirmed before the next one is written.
            centralToPeripheral.setWriteType(true);
            // The value goes into the one shared characteristic object, so each transmit should
            // finish before the next begins. Data should be at most getMaxFrameSize bytes.
            centralToPeripheral.setValue(data);
            return device.writeCharacteristicAsync(centralToPeripheral);
        });
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public Promise<Void> closeAsync()
    {
        // The subscriptions are closed before disconnecting, so a deliberate close does not reach
        // this adapter's connection-lost observers. Clearing the config makes getServiceConfig
        // return null.
        removeObservers();
        centralToPeripheral = null;
        serviceConfig = null;
        return device.disconnectAsync();
    }

    /**
     * Nulling each registration after closing it makes a second call do nothing.
     */
    private void removeObservers()
    {
        if (characteristicChangedRegistration != null) {
            characteristicChangedRegistration.close();
            characteristicChangedRegistration = null;
        }
        if (connectionLostRegistration != null) {
            connectionLostRegistration.close();
            connectionLostRegistration = null;
        }
        if (mtuSizeChangedRegistration != null) {
            mtuSizeChangedRegistration.close();
            mtuSizeChangedRegistration = null;
        }
    }

    @Override
    public Observable<byte[]> getOnDataReceived()
    {
        // The subjects live as long as the adapter, so observers added here keep receiving frames
        // across reconnects.
        return dataReceived.getObservable();
    }

    @Override
    public Observable<Void> getOnConnectionLost()
    {
        return connectionLost.getObservable();
    }

    @Override
    public int getMaxFrameSize()
    {
        return maxFrameSize;
    }
}
