package com.zallevo.mobile.ble;

import java.util.Locale;

import net.dalsalix.mc.ble.BleUuidUtils;

/**
 * The GATT service a lock offers for the BLE transport: frames from the phone are written to the
 * central-to-peripheral characteristic, frames from the lock arrive as notifications of the
 * peripheral-to-central characteristic. The characteristic UUIDs are the service UUID with its
 * 16-bit field (the 3rd and 4th byte) raised by 1 and by 2.
 */
public class TapkeyBleGattServiceConfig {
    private final String serviceUuid;
    private final String centralToPeripheralCharacteristicUuid;
    private final String peripheralToCentralCharacteristicUuid;

    public TapkeyBleGattServiceConfig(String serviceUuid) {
        this.serviceUuid = serviceUuid.toLowerCase(Locale.ROOT);
        int shortId = Integer.parseInt(this.serviceUuid.substring(4, 8), 16);
        this.centralToPeripheralCharacteristicUuid = withShortId(shortId + 1);
        this.peripheralToCentralCharacteristicUuid = withShortId(shortId + 2);
    }

    private String withShortId(int shortId) {
        return BleUuidUtils.expand16BitTo128BitUuid(serviceUuid, BleUuidUtils.toString(shortId & 0xFFFF))
                .toLowerCase(Locale.ROOT);
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getCentralToPeripheralCharacteristicUuid() {
        return centralToPeripheralCharacteristicUuid;
    }

    public String getPeripheralToCentralCharacteristicUuid() {
        return peripheralToCentralCharacteristicUuid;
    }
}
