package net.dalsalix.nfc;

import java.io.IOException;

/**
 * A connection exchanging request and response frames with a tag.
 */
public interface DataConnection {

    void connect() throws IOException;

    void close() throws IOException;

    byte[] transceive(byte[] data) throws IOException;
}
