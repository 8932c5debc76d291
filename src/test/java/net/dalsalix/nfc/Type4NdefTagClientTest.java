package net.dalsalix.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TagStandIn;

@RunWith(RobolectricTestRunner.class)
public class Type4NdefTagClientTest {

    static byte[] message(int length, int seed) {
        byte[] m = new byte[length];
        for (int i = 0; i < length; i++) {
            m[i] = (byte) (seed + i * 7);
        }
        return m;
    }

    @Test
    public void readsInSeveralReadsAndWritesMessageThatReadsBack() throws IOException {
        byte[] first = message(40, 1);
        TagStandIn tag = new TagStandIn(true, first, 128, 16, 16);
        Type4NdefTagClient client = new Type4NdefTagClient(new Iso7816Client(tag));

        client.connect();
        assertArrayEquals(first, client.getCachedNdefMessage());
        // CC, length field, then 40 bytes in reads of at most 16.
        assertEquals(2 + 3, tag.reads);

        byte[] second = message(50, 9);
        client.writeNdefMessage(second);
        client.close();
        assertFalse(tag.isConnected());

        client.connect();
        assertArrayEquals(second, client.getNdefMessage());
        assertArrayEquals(second, tag.getNdefMessage());
    }

    @Test
    public void tagWithLeAndLcAboveShortApduLimitReadsAndWritesLongMessage() throws IOException {
        byte[] first = message(400, 1);
        TagStandIn tag = new TagStandIn(true, first, 1024, 300, 300);
        Type4NdefTagClient client = new Type4NdefTagClient(new Iso7816Client(tag));

        client.connect();
        assertArrayEquals(first, client.getCachedNdefMessage());
        byte[] second = message(500, 9);
        client.writeNdefMessage(second);
        assertArrayEquals(second, tag.getNdefMessage());
    }

    @Test
    public void connectAfterFailedConnectSelectsApplicationAgain() throws IOException {
        byte[] first = message(4, 1);
        TagStandIn tag = new TagStandIn(true, first, 64, 32, 32);
        Type4NdefTagClient client = new Type4NdefTagClient(new Iso7816Client(tag) {
            private boolean failed;

            @Override
            public byte[] readBinary(int offset, int length) throws IOException {
                if (!failed) {
                    failed = true;
                    throw new IOException("Tag lost.");
                }
                return super.readBinary(offset, length);
            }
        });
        try {
            client.connect();
            fail();
        } catch (IOException expected) {
        }
        client.connect();
        assertArrayEquals(first, client.getCachedNdefMessage());
    }

    @Test
    public void tagWithoutNdefApplicationFailsAndIsClosed() throws IOException {
        TagStandIn tag = new TagStandIn(false, message(4, 1), 64, 32, 32);
        Type4NdefTagClient client = new Type4NdefTagClient(new Iso7816Client(tag));
        try {
            client.connect();
            fail();
        } catch (IOException expected) {
        }
        assertFalse(tag.isConnected());
    }

    @Test
    public void messageBiggerThanFileIsRefused() throws IOException {
        byte[] first = message(4, 1);
        TagStandIn tag = new TagStandIn(true, first, 32, 32, 32);
        Type4NdefTagClient client = new Type4NdefTagClient(new Iso7816Client(tag));
        client.connect();
        try {
            // 31 bytes and the 2-byte length field don't fit in 32.
            client.writeNdefMessage(message(31, 2));
            fail();
        } catch (IOException expected) {
            assertEquals("NDEF message too big.", expected.getMessage());
        }
        assertEquals(0, tag.updates);
        assertArrayEquals(first, tag.getNdefMessage());
    }
}
