package net.dalsalix.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TagStandIn;

@RunWith(RobolectricTestRunner.class)
public class TapkeyExtendedIso7816ClientTest {

    @Test
    public void enablesWtxAndRepeatsAnswerUntilRealResponse() throws IOException {
        byte[] message = Type4NdefTagClientTest.message(20, 3);
        TagStandIn tag = new TagStandIn(true, message, 64, 32, 32);
        tag.answerWtx(3);
        TapkeyExtendedIso7816Client client = new TapkeyExtendedIso7816Client(tag, true);
        Type4NdefTagClient ndef = new Type4NdefTagClient(client);

        ndef.connect();
        assertArrayEquals(message, ndef.getCachedNdefMessage());
        // Select app, select CC, read CC, select NDEF file, read length, read message: 3 WTX rounds each.
        assertEquals(6 * 3, tag.wtxAnswers);
    }

    @Test
    public void tagRefusingTheProbeLeavesWtxOff() throws IOException {
        byte[] message = Type4NdefTagClientTest.message(20, 3);
        TagStandIn tag = new TagStandIn(true, message, 64, 32, 32);
        TapkeyExtendedIso7816Client client = new TapkeyExtendedIso7816Client(tag, true);
        Type4NdefTagClient ndef = new Type4NdefTagClient(client);

        ndef.connect();
        assertEquals(Boolean.FALSE, client.customWtxEnabled);
        assertArrayEquals(message, ndef.getCachedNdefMessage());
    }
}
