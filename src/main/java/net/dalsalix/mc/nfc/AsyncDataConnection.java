package net.dalsalix.mc.nfc;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * A connection to a peer that data can be sent over and received from.
 */
public interface AsyncDataConnection
{
    Promise<Void> connectAsync(CancellationToken cancellationToken);

    Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken);

    Promise<byte[]> receiveAsync(CancellationToken cancellationToken);

    Promise<Void> closeAsync();
}
