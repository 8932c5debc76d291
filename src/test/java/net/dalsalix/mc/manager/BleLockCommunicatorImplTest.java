/*
 * Runs BleLockCommunicatorImpl against a simulated lock on the Robolectric Bluetooth stack. It
 * checks that multi-frame messages travel both ways, that a hello carrying a flag value is passed
 * over, that buffered answers don't block later sends, and that a dropped link fails a waiting
 * receive. Each test sets the lock's message handler, then awaits executeCommandAsync with a
 * command function that uses the data connection it is given. Where the test checks it, the GATT
 * opened for the lock's address ends up closed.
 */
package net.dalsalix.mc.manager;

import static com.zallevo.mobile.concurrent.Await.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormatBuilder;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.ble.AndroidBluetoothStack;
import net.dalsalix.mc.ble.ConnectionLostException;
import net.dalsalix.mc.nfc.AsyncClientServerDataConnection;
import net.dalsalix.mc.nfc.AsyncDataConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class BleLockCommunicatorImplTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private BleLockCommunicatorImpl communicator;
    private LockStandIn lock;

    @Before
    public void setUp() {
        LockStandIn.enableBluetooth();
        // Both V1 and V2 advertising formats are registered, while the lock advertises V2.
        communicator = new BleLockCommunicatorImpl(
                new AndroidBluetoothStack(RuntimeEnvironment.getApplication()),
                new TapkeyBleAdvertisingFormatBuilder()
                        .addV1Format(LockStandIn.V1_SERVICE_UUID).addV2Format(LockStandIn.V2_SERVICE_ID).build());
        lock = new LockStandIn(ADDRESS, new byte[]{1, 2, 3, 4}, LockStandIn.Format.V2);
    }

    /**
     * Looks at the first GATT opened for the lock's address, which is the one the command used.
     */
    private static boolean gattClosed() {
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .getBluetoothGatts().get(0);
        return shadowOf(gatt).isClosed();
    }

    /**
     * Keeps receiving parts and appending them to got until at least length bytes have come. For
     * example, a 250-byte answer arriving in several frames is joined into one array, and only
     * then does the promise resolve with it.
     */
    private static Promise<byte[]> receive(AsyncDataConnection connection, int length, ByteArrayOutputStream got) {
        return connection.receiveAsync(CancellationTokens.None).continueAsyncOnUi(part -> {
            got.write(part);
            return got.size() >= length ? Async.PromiseFromResult(got.toByteArray()) : receive(connection, length, got);
        });
    }

    @Test
    public void aMessageOfSeveralFramesReachesTheLockAndItsAnswerComesBack() throws Exception {
        List<byte[]> messages = new ArrayList<>();
        lock.setMessageHandler(request -> {
            messages.add(request);
            byte[] answer = new byte[request.length];
            for (int i = 0; i < request.length; i++)
                answer[i] = (byte) (request[request.length - 1 - i] + 1);
            return answer;
        });
        // 250 bytes is more than one frame holds, so the message must be split and rejoined on the
        // lock's side.
        byte[] request = new byte[250];
        for (int i = 0; i < request.length; i++)
            request[i] = (byte) (i * 7);

        AsyncResult<? extends byte[]> result = await(communicator.executeCommandAsync(ADDRESS, lock.getPhysicalLockId(),
                connection -> connection.transmitAsync(request, CancellationTokens.None)
                        .continueAsyncOnUi(ignore -> receive(connection, request.length, new ByteArrayOutputStream())),
                CancellationTokens.None));

        byte[] answer = result.get();
        // The frames must reach the lock's handler as one message, not one message per frame.
        assertEquals(1, messages.size());
        assertArrayEquals(request, messages.get(0));
        for (int i = 0; i < request.length; i++)
            assertEquals((byte) (request[request.length - 1 - i] + 1), answer[i]);
        assertTrue(gattClosed());
    }

    @Test
    public void aResetHelloAnsweringTheFirstHelloIsPassedOver() throws Exception {
        // The lock's next hello carries this flag value. The command must still run and resolve
        // with its own result.
        lock.setNextHelloFlags(0x80);

        assertEquals("connected", await(communicator.executeCommandAsync(ADDRESS, lock.getPhysicalLockId(),
                connection -> Async.PromiseFromResult("connected"), CancellationTokens.None)).get());
    }

    @Test
    public void aTransceiveSendsItsDataWhileAnEarlierAnswerIsBuffered() {
        List<byte[]> messages = new ArrayList<>();
        // Echoes every message but the second.
        lock.setMessageHandler(request -> messages.add(request) && request.length == 2 ? null : request);

        // The echo of {1} arrives during the first delay and stays buffered, because nothing
        // receives it. The 2-byte send and the later transceive must still put their data on the
        // link.
        await(communicator.executeCommandAsync(ADDRESS, lock.getPhysicalLockId(),
                connection -> connection.transmitAsync(new byte[]{1}, CancellationTokens.None)
                        .continueAsyncOnUi(ignore -> Async.delayAsync(300, CancellationTokens.None))
                        // takes the echo of {1} in while sending
                        .continueAsyncOnUi(ignore -> connection.transmitAsync(new byte[]{2, 2}, CancellationTokens.None))
                        .continueAsyncOnUi(ignore -> Async.delayAsync(300, CancellationTokens.None))
                        .continueAsyncOnUi(ignore -> ((AsyncClientServerDataConnection) connection)
                                .transceiveAsync(new byte[]{3, 3, 3}, CancellationTokens.None)),
                CancellationTokens.None));

        // All three messages reached the lock, the last one being the transceive's data.
        assertEquals(3, messages.size());
        assertArrayEquals(new byte[]{3, 3, 3}, messages.get(2));
    }

    @Test
    public void aConnectionLostWhileAReceiveWaitsFailsIt() {
        // Nothing is sent, so the receive can only wait.
        Promise<byte[]> command = communicator.executeCommandAsync(ADDRESS, lock.getPhysicalLockId(),
                connection -> connection.receiveAsync(CancellationTokens.None), CancellationTokens.None);
        // Advancing looper time lets the connection come up and the receive start before the link
        // is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000));

        lock.dropConnection();
        AsyncResult<? extends byte[]> result = await(command);

        // The exception text is the assertion message, so a failure shows what actually came back.
        assertTrue(String.valueOf(result.getException()),
                result.getException().getSyncSrcException() instanceof ConnectionLostException);
        assertTrue(gattClosed());
    }
}
