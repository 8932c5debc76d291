package net.dalsalix.nfc.ce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.dalsalix.nfc.APDU;
import net.dalsalix.nfc.DisconnectableIsoDepConnection;

@RunWith(RobolectricTestRunner.class)
public class TapkeyReverseConnectionTagTest {

    private static final byte[] SELECT = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x03, (byte) 0xF0, 0x01, 0x02 };
    private static final byte[] OPEN = { 0x74, 0x72, 0x00, 0x00 };

    private final BlockingQueue<byte[]> responses = new LinkedBlockingQueue<>();
    private final AtomicReference<DisconnectableIsoDepConnection> opened = new AtomicReference<>();
    private final TapkeyReverseConnectionTag tag =
            new TapkeyReverseConnectionTag(new byte[] { (byte) 0xF0, 0x01, 0x02 }, opened::set);
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        worker.shutdownNow();
    }

    private boolean command(byte[] apdu) {
        return tag.processCommandApdu(new APDU(apdu), responses::add);
    }

    private byte[] response() throws InterruptedException {
        byte[] response = responses.poll(5, TimeUnit.SECONDS);
        assertNotNull(response);
        return response;
    }

    private DisconnectableIsoDepConnection selectAndOpen() throws InterruptedException {
        assertFalse(command(OPEN));
        assertTrue(command(SELECT));
        assertArrayEquals(ISO7816Constants.SW_NO_ERROR, response());
        assertTrue(command(OPEN));
        assertNotNull(opened.get());
        return opened.get();
    }

    private Future<byte[]> transceive(DisconnectableIsoDepConnection connection, byte[] request) {
        return worker.submit(() -> {
            connection.connect();
            return connection.transceive(request);
        });
    }

    @Test
    public void transceiveGoesOutAsResponseAndReturnsNextCommandData() throws Exception {
        DisconnectableIsoDepConnection connection = selectAndOpen();
        Future<byte[]> result = transceive(connection, new byte[] { 1, 2, 3 });

        assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0x90, 0x00 }, response());
        assertTrue(command(new byte[] { 0x74, 0x72, 0x00, 0x00, 0x02, (byte) 0xAA, (byte) 0xBB }));
        assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB }, result.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void deactivationFailsWaitingTransceive() throws Exception {
        DisconnectableIsoDepConnection connection = selectAndOpen();
        Future<byte[]> result = transceive(connection, new byte[] { 9 });
        response();

        tag.onDeactivated(0);
        try {
            result.get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
            assertEquals("Tag lost.", e.getCause().getMessage());
        }
        assertFalse(command(OPEN));
    }
}
