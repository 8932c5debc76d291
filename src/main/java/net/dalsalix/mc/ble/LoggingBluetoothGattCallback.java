/*
 * Wraps another BluetoothGattCallback and logs each received callback with its arguments under the
 * given tag, as "method(args)". It then forwards the call unchanged to the wrapped callback.
 * Characteristic values are logged as hex, and descriptor callbacks only by status.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import androidx.annotation.RequiresApi;

import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LoggingBluetoothGattCallback extends BluetoothGattCallback {

    public LoggingBluetoothGattCallback(String tag, BluetoothGattCallback inner) {
        this.tag = tag;
        this.inner = inner;
    }

    /**
     * A null characteristic is shown as "<null>"; otherwise the output has the form "uuid: [hex
     * bytes]", with the value encoded by CodecUtils.toHex.
     */
    private String format(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null)
            return "<null>";
        return characteristic.getUuid() + ": [" + CodecUtils.toHex(characteristic.getValue()) + "]";
    }

    private void log(String method, String msg) {
        // For example, log("onMtuChanged", "mtu: 23, status: 0") logs "onMtuChanged(mtu: 23,
        // status: 0)" at debug level.
        Log.d(tag, method + "(" + msg + ")");
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        log("onCharacteristicChanged", "characteristic: " + format(characteristic));
        // Logging happens before forwarding, so the log line comes first even if the wrapped
        // callback throws.
        inner.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        log("onCharacteristicRead", "characteristic: " + format(characteristic) + ", status: " + status);
        inner.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        log("onCharacteristicWrite", "characteristic: " + format(characteristic) + ", status: " + status);
        inner.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        log("onConnectionStateChange", "status: " + status + ", newState" + newState);
        inner.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        // Unlike every other override here, this one is only logged and never forwarded to the
        // wrapped callback.
        log("onConnectionUpdated", "interval: " + interval + ", latency: " + latency +", timeout: " + timeout + ", status: " + status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only the status is logged; the descriptor itself and its value are not shown.
        log("onDescriptorRead", "status: " + status);
        inner.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        log("onDescriptorWrite", "status: " + status);
        inner.onDescriptorWrite(gatt, descriptor, status);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The wrapped callback receives the same mtu and status that were logged.
        log("onMtuChanged", "mtu: " + mtu + ", status: " + status);
        inner.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        log("onReadRemoteRssi", "rssi: " + rssi + ", status: " + status);
        inner.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        log("onReliableWriteCompleted", "status: " + status);
        inner.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        log("onServicesDiscovered", "status: " + status);
        inner.onServicesDiscovered(gatt, status);
    }

    /**
     * Receives every forwarded callback after it has been logged.
     */
    private final BluetoothGattCallback inner;
    /**
     * Log tag used for every line this instance writes.
     */
    private final String tag;
}
