package net.dalsalix.mc.relay;

import static com.zallevo.mobile.concurrent.Await.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;

import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormatBuilder;
import com.zallevo.mobile.ble.TapkeyBleGattServiceConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalsalix.mc.ble.AndroidBluetoothStack;
import net.dalsalix.mc.ble.BleWorkarounds;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;
import net.dalsalix.mc.ble.TkBleIoConnectionAdapter;
import net.dalsalix.mc.ble.TkBleTransport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LockStandIn;
import standin.RelayStandIn;

@RunWith(RobolectricTestRunner.class)
public class DataConnectionRelayImplTest {

    private static final byte[][] COMMANDS = {{1, 2, 3}, {4, 5}, {6}};
    private static final byte[][] ANSWERS = {{0x11}, {0x22, 0x23}, {0x33}};

    private RelayStandIn backend;
    private final List<Float> progress = new ArrayList<>();

    /** The lock's answers: the known answer to each command; its first answers garbled if asked to. */
    private static class Lock {
        final LockStandIn device = new LockStandIn("00:11:22:33:44:0A", new byte[]{1, 2, 3, 4}, LockStandIn.Format.V2);
        final List<byte[]> received = new ArrayList<>();
        /**
         * How many of the next matched answers to garble.
         */
        int garbledAnswers;
        /**
         * When set, the lock drops the link on the first command and answers nothing.
         */
        boolean lost;

        Lock() {
            device.setMessageHandler(this::answer);
        }

        /**
         * Records every command, then answers it. A matched answer is cloned so that garbling
         * never changes the shared ANSWERS. Garbling flips bits of the first byte, for example
         * 0x11 ^ 0x7f = 0x6e, while the count lasts. An unknown command gets a fixed one-byte
         * answer.
         */
        byte[] answer(byte[] command) {
            received.add(command);
            if (lost) {
                device.dropConnection();
                return null;
            }
            for (int i = 0; i < COMMANDS.length; i++) {
                if (Arrays.equals(COMMANDS[i], command)) {
                    byte[] answer = ANSWERS[i].clone();
                    if (garbledAnswers > 0) {
                        garbledAnswers--;
                        answer[0] ^= 0x7f;
                    }
                    return answer;
                }
            }
            return new byte[]{0x6f};
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own backend, so answers recorded in one test don't carry over to the
        // next.
        LockStandIn.enableBluetooth();
        backend = new RelayStandIn(COMMANDS, ANSWERS);
        backend.startAndWait();
    }

    @After
    public void tearDown() throws Exception {
        backend.stop(1000);
    }

    /** A BLE transport to the lock, built as the lock communicator builds it. */
    private static TkBleTransport transport(Lock lock) {
        GenericAsyncBluetoothDevice device = new AndroidBluetoothStack(RuntimeEnvironment.getApplication())
                .getBluetoothDevice(lock.device.getAddress());
        List<TapkeyBleGattServiceConfig> configs = new TapkeyBleAdvertisingFormatBuilder()
                .addV2Format(LockStandIn.V2_SERVICE_ID).build().getGattServiceConfigs();
        return new TkBleTransport(
                BleWorkarounds.applyDomWorkaround(new TkBleIoConnectionAdapter(device, configs), null), 16);
    }

    /**
     * Progress reports go into the shared list that the tests compare against.
     */
    private AsyncResult<? extends String> relay(Lock lock) throws InterruptedException {
        Promise<String> promise = new DataConnectionRelayImpl(new AndroidWebSocketFactory(null))
                .relayAsync(null, transport(lock), backend.getUri(), 5000, progress::add, CancellationTokens.None);
        return await(promise);
    }

    /**
     * Fails the test at once if the relay succeeded, and otherwise unwraps the underlying cause.
     */
    private static Exception failure(AsyncResult<?> result) {
        assertNotNull("expected a failure", result.getException());
        return result.getException().getSyncSrcException();
    }

    @Test
    public void relayDrivesTheLockAndResolvesWithTheResult() throws Exception {
        Lock lock = new Lock();

        assertEquals("done", relay(lock).get());

        assertEquals(COMMANDS.length, lock.received.size());
        for (int i = 0; i < COMMANDS.length; i++) {
            assertArrayEquals(COMMANDS[i], lock.received.get(i));
        }
        assertEquals(Arrays.asList(0.25f, 0.5f, 0.75f, 1f), progress);
        assertEquals(Arrays.asList("1:Ok", "1:Ok", "1:Ok"), backend.getAnswers());
    }

    @Test
    public void unexpectedResponseBreaksTheSequenceAndTheNextOneSucceeds() throws Exception {
        Lock lock = new Lock();
        // Only the first answer is garbled. The backend marks sequence 1 as an unexpected
        // response, then reruns all three commands as sequence 2, which succeed.
        lock.garbledAnswers = 1;

        assertEquals("done", relay(lock).get());

        assertEquals(Arrays.asList("1:UnexpectedResponse", "2:Ok", "2:Ok", "2:Ok"), backend.getAnswers());
    }

    @Test
    public void resultFrameWithErrorDescriptorFailsWithIt() throws Exception {
        JsonObject descriptor = new JsonObject();
        descriptor.addProperty("errorCode", "GrantNotValid");
        descriptor.addProperty("message", "grant expired");
        // The result frame carries an error descriptor, and its code and message must come back
        // joined with ": ".
        backend.setResult("Error", "TkErrorDescriptor", descriptor);

        Exception e = failure(relay(new Lock()));

        assertTrue(e instanceof TkException);
        assertEquals("GrantNotValid: grant expired", e.getMessage());
    }

    @Test
    public void lostLockAnswersPermErrorAndFailsWithLockCommunicationError() throws Exception {
        Lock lock = new Lock();
        // The lock drops the link on the first command, so the relay must report PermError to the
        // backend and fail locally.
        lock.lost = true;

        Exception e = failure(relay(lock));

        assertTrue(e.getMessage(), e instanceof TkException && e.getMessage().startsWith("LockCommunicationError"));
        // The relay's promise can fail before the backend has recorded the answer, so the test
        // waits for it.
        await(() -> !backend.getAnswers().isEmpty());
        assertEquals(Arrays.asList("1:PermError"), backend.getAnswers());
    }

    @Test
    public void socketClosedWithoutResultFrameFailsWithIOException() throws Exception {
        // The socket reports connect and then disconnect at once with code 1000, so no result
        // frame ever arrives.
        WebSocketFactory closingAtOnce = (request, timeout, listener) -> new WebSocket() {
            @Override
            public void connect() {
                listener.onConnect();
                listener.onDisconnect(1000, "bye");
            }

            @Override
            public void send(String message) {
            }

            @Override
            public void close() {
            }
        };

        Promise<String> promise = new DataConnectionRelayImpl(closingAtOnce)
                .relayAsync(null, transport(new Lock()), backend.getUri(), null, null, CancellationTokens.None);

        assertTrue(failure(await(promise)) instanceof IOException);
    }
}
