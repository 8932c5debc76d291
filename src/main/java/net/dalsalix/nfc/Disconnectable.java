package net.dalsalix.nfc;

import java.io.IOException;

public interface Disconnectable {

    /**
     * Tells the peer to end the connection.
     */
    void forceDisconnection() throws IOException;
}
