package net.dalsalix.mc.nfc;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * A connection on which each request sent gets exactly one response.
 */
public interface AsyncClientServerDataConnection {

    Promise<Void> connectAsync(CancellationToken cancellationToken);

    /**
     * Sends the request and resolves with the peer's response to it.
     */
    Promise<byte[]> transceiveAsync(byte[] dataToSend, CancellationToken cancellationToken);

    Promise<Void> closeAsync();
}
