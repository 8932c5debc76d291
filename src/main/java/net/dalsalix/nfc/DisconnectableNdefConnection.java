package net.dalsalix.nfc;

import java.io.IOException;

/**
 * A connection to a tag holding an NDEF message.
 */
public interface DisconnectableNdefConnection extends Disconnectable {

    void connect() throws IOException;

    void close() throws IOException;

    byte[] getNdefMessage() throws IOException;

    /**
     * The NDEF message read last, or null if none was read.
     */
    byte[] getCachedNdefMessage();

    void writeNdefMessage(byte[] data) throws IOException;

    /**
     * The biggest NDEF message the tag can hold, in bytes.
     */
    int getMaxSize();

    String describe();
}
