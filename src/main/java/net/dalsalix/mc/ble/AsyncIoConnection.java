package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

/**
 * A frame-oriented connection: each transmit sends one frame of at most getMaxFrameSize() bytes,
 * and each received frame is passed to the observers of getOnDataReceived().
 */
public interface AsyncIoConnection
{
    Promise<Void> connectAsync(CancellationToken cancellationToken);

    Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken);

    Promise<Void> closeAsync();

    Observable<byte[]> getOnDataReceived();

    /**
     * Fires when the link drops.
     */
    Observable<Void> getOnConnectionLost();

    int getMaxFrameSize();
}
