// A stand-in for the lock device: a BLE peripheral played through Robolectric's Bluetooth shadows.
// It advertises its lock id (format V1 or V2) to the active scans of ShadowBluetoothLeScanner,
// offers its GATT service through ShadowBluetoothDevice's connection interceptor, and speaks the
// BLE transport as TkBleTransport's peer, handing each complete message to a settable handler.
package standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zallevo.mobile.ble.TapkeyBleGattServiceConfig;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Function;

import net.dalsalix.mc.ble.BleUuidUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.robolectric.Shadows.shadowOf;

public class LockStandIn {

    /** The formats TapkeySdkWrapper.init scans for. */
    public enum Format { V1, V2 }

    public static final String V1_SERVICE_UUID = "6e65742e-7470-6ba0-0000-060601810057";
    public static final int V2_SERVICE_ID = 22356;

    private static final int ADVERTISING_INTERVAL_MS = 1000;
    /** A message is complete once a frame asking for confirmation is not followed by more data
     * within this time; the phone waits far longer (its read timeout) before resending. */
    private static final int MESSAGE_END_DELAY_MS = 100;
    private static final int LOCK_MAX_FRAME_SIZE = 244;
    /** A notification carries at most the default ATT MTU of 23 bytes, less 3. */
    private static final int NOTIFICATION_MAX_SIZE = 20;
    private static final int LOCK_WINDOW_SIZE_NOF_FRAMES = 16;
    private static final int INVALID_FRAME_ID = 127;
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final byte[] lockId;
    private final Format format;
    private final TapkeyBleGattServiceConfig gattConfig;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advertiseTask = this::advertiseRepeatedly;
    private int rssi = -60;
    private Function<byte[], byte[]> messageHandler;
    private Link link;
    private int helloFlags;

    /**
     * Grants the Bluetooth permissions, sets the BLE system feature and enables the adapter.
     */
    public static void enableBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public LockStandIn(String address, byte[] lockId, Format format) {
        this.address = address;
        this.lockId = lockId;
        this.format = format;
        this.gattConfig = new TapkeyBleGattServiceConfig(format == Format.V1
                ? V1_SERVICE_UUID : BleUuidUtils.expandTo128BitUuid(V2_SERVICE_ID));
        shadowOf(device()).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private BluetoothDevice device() {
        return adapter().getRemoteDevice(address);
    }

    public String getAddress() {
        return address;
    }

    public String getPhysicalLockId() {
        return LockSecrets.physicalLockId(lockId);
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Answers each complete message the phone sends; null sends no answer.
     */
    public void setMessageHandler(Function<byte[], byte[]> messageHandler) {
        this.messageHandler = messageHandler;
    }

    /**
     * Sets the flags byte of the lock's next hello, e.g. 0x80 for its own hello with the reset flag.
     */
    public void setNextHelloFlags(int helloFlags) {
        this.helloFlags = helloFlags;
    }

    // ---- advertising ----

    /**
     * Advertises now and then every second, until stopAdvertising.
     */
    public void startAdvertising() {
        handler.removeCallbacks(advertiseTask);
        advertiseRepeatedly();
    }

    public void stopAdvertising() {
        handler.removeCallbacks(advertiseTask);
    }

    private void advertiseRepeatedly() {
        advertiseOnce();
        handler.postDelayed(advertiseTask, ADVERTISING_INTERVAL_MS);
    }

    /**
     * Flags, then one service data structure: the service UUID little-endian, then the lock id.
     * V1 is AD type 0x21 (128-bit UUID), V2 AD type 0x16 (16-bit UUID).
     */
    private byte[] advertisingData() {
        byte[] uuid;
        int adType;
        if (format == Format.V1) {
            byte[] bigEndian = BleUuidUtils.getBytes(V1_SERVICE_UUID);
            uuid = new byte[16];
            for (int i = 0; i < 16; i++)
                uuid[i] = bigEndian[15 - i];
            adType = 0x21;
        } else {
            uuid = new byte[]{(byte) V2_SERVICE_ID, (byte) (V2_SERVICE_ID >> 8)};
            adType = 0x16;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(1 + uuid.length + lockId.length);
        out.write(adType);
        out.write(uuid, 0, uuid.length);
        out.write(lockId, 0, lockId.length);
        return out.toByteArray();
    }

    private void advertiseOnce() {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(advertisingData()), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanFilters().stream().anyMatch(f -> f.matches(result)))
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    // ---- GATT ----

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(gattConfig.getServiceUuid()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                UUID.fromString(gattConfig.getCentralToPeripheralCharacteristicUuid()),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString(gattConfig.getPeripheralToCentralCharacteristicUuid()),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);

        Link newLink = new Link(gatt, shadowGatt.getGattCallback(), notify);
        link = newLink;
        shadowGatt.setGattCallback(newLink);
        handler.post(() -> shadowGatt.notifyConnection(address));
    }

    /**
     * The lock drops the link, e.g. by walking out of range.
     */
    public void dropConnection() {
        shadowOf(link.gatt).notifyDisconnection(address);
    }

    /**
     * One GATT connection: passes the shadow's callbacks on to the phone's callback and runs the
     * lock's side of the BLE transport on the frames the phone writes.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback central;
        final BluetoothGattCharacteristic notify;
        boolean notificationsEnabled;

        // transport state
        int peerMaxFrameSize;
        int peerWindowSizeNofFrames;
        int lastReceivedFrameId;
        int lastTransmittedFrameId;
        int framesReceived;
        ByteArrayOutputStream message = new ByteArrayOutputStream();

        Link(BluetoothGatt gatt, BluetoothGattCallback central, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.central = central;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            central.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            central.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notificationsEnabled = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            central.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            central.onCharacteristicWrite(g, characteristic, status);
            handler.post(() -> onFrame(frame));
        }

        private void send(byte[] frame) {
            handler.post(() -> {
                if (!notificationsEnabled)
                    return;
                notify.setValue(frame);
                central.onCharacteristicChanged(gatt, notify);
            });
        }

        private int next(int frameId) {
            return (frameId + 1) % INVALID_FRAME_ID;
        }

        private void onFrame(byte[] frame) {
            // A single byte is a simple control command, e.g. 1 = disconnect.
            if (frame.length < 2)
                return;

            // Control frame: hello [1, version, max frame size (LE), window, flags, 0xFF].
            if (frame[frame.length - 1] == (byte) 0xFF) {
                peerMaxFrameSize = (frame[2] & 0xFF) | ((frame[3] & 0xFF) << 8);
                peerWindowSizeNofFrames = frame[4] & 0xFF;
                send(new byte[]{1, 2, (byte) LOCK_MAX_FRAME_SIZE, (byte) (LOCK_MAX_FRAME_SIZE >> 8),
                        (byte) LOCK_WINDOW_SIZE_NOF_FRAMES, (byte) helloFlags, (byte) 0xFF});
                helloFlags = 0;
                return;
            }

            // Data frame: payload, frame id (bit 7 asks for confirmation), acknowledgement.
            int idByte = frame[frame.length - 2] & 0xFF;
            int frameId = idByte & 0x7F;
            if (frameId == INVALID_FRAME_ID)
                return;

            if (frameId == next(lastReceivedFrameId)) {
                message.write(frame, 0, frame.length - 2);
                lastReceivedFrameId = frameId;
                framesReceived++;
                if ((idByte & 0x80) != 0) {
                    sendAcknowledgement();
                    int seen = framesReceived;
                    handler.postDelayed(() -> {
                        if (seen == framesReceived)
                            completeMessage();
                    }, MESSAGE_END_DELAY_MS);
                }
            } else {
                // A frame out of order is answered with the last frame received in order.
                sendAcknowledgement();
            }
        }

        private void sendAcknowledgement() {
            send(new byte[]{(byte) INVALID_FRAME_ID, (byte) lastReceivedFrameId});
        }

        private void completeMessage() {
            byte[] request = message.toByteArray();
            message.reset();
            byte[] response = messageHandler.apply(request);
            if (response == null)
                return;

            int payloadSize = Math.min(peerMaxFrameSize, NOTIFICATION_MAX_SIZE) - 2;
            int burst = 0;
            for (int pos = 0; pos < response.length; pos += payloadSize) {
                int end = Math.min(response.length, pos + payloadSize);
                boolean confirm = end == response.length || ++burst >= peerWindowSizeNofFrames / 2;
                if (confirm)
                    burst = 0;
                lastTransmittedFrameId = next(lastTransmittedFrameId);
                byte[] frame = Arrays.copyOfRange(response, pos, end + 2);
                frame[end - pos] = (byte) (lastTransmittedFrameId | (confirm ? 0x80 : 0));
                frame[end - pos + 1] = (byte) lastReceivedFrameId;
                send(frame);
            }
        }
    }
}
