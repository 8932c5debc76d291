/*
 * Wraps a fake callback-style device in the sync-to-async adapter and plays the device's callbacks
 * by hand. This checks when each async call settles. The fake device keeps the delegate that the
 * adapter passes on connect. It records written values and close calls, and it can be made to
 * throw. The settle helper idles the paused main looper once, so a test can tell a pending promise
 * (empty list) from a settled one. The last test uses the OS-backed device instead, to check which
 * descriptor is written when notifications are enabled.
 */
package net.dalsalix.mc.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dalsalix.mc.ble.GenericBluetoothDevice.ConnectionState;
import net.dalsalix.mc.ble.GenericBluetoothDevice.GenericBluetoothDeviceDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericSyncAsyncBluetoothDeviceAdapterTest {

    /** A caller's device: records what it is asked to do; the test plays its callbacks. */
    private GenericBluetoothDeviceDelegate delegate;
    /**
     * Values handed to writeCharacteristic, in call order; a throwing call adds nothing.
     */
    private final List<byte[]> written = new ArrayList<>();
    /**
     * Number of close calls across all connections the fake device has handed out.
     */
    private int closed;
    /** Makes connect and writeCharacteristic throw, as a platform call does, e.g. on a closed gatt. */
    private boolean throwing;
    /**
     * Each connect replaces the stored delegate, so the test always plays callbacks to the latest
     * one. When throwing is set, the delegate is still stored but no connection is made.
     */
    private final GenericBluetoothDevice device = d -> {
        delegate = d;
        if (throwing) throw new IllegalStateException("gatt closed");
        return new GenericBluetoothDevice.GenericBluetoothDeviceConnection() {
            public void disconnect() { }
            public void close() { closed++; }
            public boolean discoverServices() { return true; }
            public boolean enableCharacteristicNotification(GenericBluetoothGattCharacteristic c) { return true; }
            public GenericBluetoothGattService getService(String uuid) { return null; }
            public boolean requestConnectionPriority(GenericAsyncBluetoothDevice.ConnectionPriority p) { return true; }
            public boolean requestMtu(int mtu) { return true; }
            public boolean writeCharacteristic(GenericBluetoothGattCharacteristic c) {
                if (throwing) throw new IllegalStateException("gatt closed");
                written.add(c.getValue());
                return true;
            }
        };
    };
    /**
     * The object under test. Every async call in these tests goes through it to the fake device
     * above.
     */
    private final GenericAsyncBluetoothDevice adapter = GenericSyncAsyncBluetoothDeviceAdapter.create(device);
    /**
     * A random UUID is enough here, because the fake connection only reads the characteristic's
     * value.
     */
    private final GenericBluetoothGattCharacteristic characteristic = new GenericBluetoothGattCharacteristicOSImpl(
            new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));

    /**
     * Returns the outcomes collected after one idle of the main looper. An empty list means the
     * promise is still pending, and later idles can still fill the same list.
     */
    private static <T> List<AsyncResult<? extends T>> settle(Promise<T> promise) {
        List<AsyncResult<? extends T>> result = new ArrayList<>();
        promise.register(result::add);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * connectAsync must stay pending until the delegate reports Connected. Only after that
     * callback and another idle does it settle. The final get rethrows if the connection failed.
     */
    private void connect() throws Exception {
        List<AsyncResult<? extends Void>> connected = settle(adapter.connectAsync());
        assertTrue(connected.isEmpty());
        delegate.onConnectionStateChanged(ConnectionState.Connected);
        shadowOf(Looper.getMainLooper()).idle();
        connected.get(0).get();
    }

    @Test
    public void connectsWritesAndPassesOnNotifications() throws Exception {
        List<GenericBluetoothGattCharacteristic> changed = new ArrayList<>();
        adapter.getOnCharacteristicChanged().addObserver(changed::add);
        connect();

        characteristic.setValue(new byte[]{1, 2, 3});
        List<AsyncResult<? extends Void>> write = settle(adapter.writeCharacteristicAsync(characteristic));
        assertArrayEquals(new byte[]{1, 2, 3}, written.get(0));
        assertTrue(write.isEmpty());
        delegate.onWriteCharacteristicCompleted();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(write.get(0).get());

        delegate.onCharacteristicChanged(characteristic);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changed.size());
        // Identity, not equality: the adapter must pass on the very characteristic object it was
        // given.
        assertTrue(changed.get(0) == characteristic);
    }

    @Test
    public void aDroppedLinkFailsThePendingWriteAndReportsTheLoss() throws Exception {
        List<Void> lost = new ArrayList<>();
        adapter.getOnConnectionLost().addObserver(lost::add);
        connect();
        List<AsyncResult<? extends Void>> write = settle(adapter.writeCharacteristicAsync(characteristic));

        delegate.onConnectionStateChanged(ConnectionState.Disconnected);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(write.get(0).getException().getSyncSrcException() instanceof ConnectionLostException);
        assertEquals(1, lost.size());
    }

    @Test
    public void disconnectClosesTheConnection() throws Exception {
        settle(adapter.connectAsync());
        settle(adapter.disconnectAsync());
        assertEquals(1, closed);

        connect();
        List<AsyncResult<? extends Void>> disconnected = settle(adapter.disconnectAsync());
        delegate.onConnectionStateChanged(ConnectionState.Disconnected);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(disconnected.get(0).get());
        assertEquals(2, closed);
    }

    @Test
    public void aThrowingCallLeavesNoCallPending() throws Exception {
        throwing = true;
        assertTrue(settle(adapter.connectAsync()).get(0).getException() != null);
        throwing = false;
        connect();

        throwing = true;
        assertTrue(settle(adapter.writeCharacteristicAsync(characteristic)).get(0).getException() != null);
        throwing = false;
        settle(adapter.writeCharacteristicAsync(characteristic));
        assertEquals(1, written.size());
    }

    @Test
    public void enablingNotificationsWritesTheClientConfigurationDescriptor() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        GenericAsyncBluetoothDevice osDevice = new GenericAsyncBluetoothDeviceOSImpl(context,
                AsyncBluetoothDeviceImpl.create(manager, manager.getAdapter().getRemoteDevice("00:11:22:33:44:55")));
        settle(osDevice.connectAsync());

        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuidUtils.expandTo128BitUuid(0x2901)), 0));
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(UUID.fromString(BleUuidUtils.expandTo128BitUuid(0x2902)), 0);
        notify.addDescriptor(cccd);
        settle(osDevice.enableCharacteristicNotificationAsync(new GenericBluetoothGattCharacteristicOSImpl(notify)));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
    }
}
