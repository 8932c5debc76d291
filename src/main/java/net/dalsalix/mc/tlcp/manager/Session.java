package net.dalsalix.mc.tlcp.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.Arrays;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.nfc.Utils;

/**
 * One conversation with a lock over an open connection. Each message is an encoded TapkeyMessage;
 * the connection may deliver it in pieces, so received bytes are kept until they hold a whole
 * message, and what follows it stays for the next one.
 */
public class Session
{
    private final AsyncDataConnection connection;
    private byte[] received = new byte[0];
    private PublicState publicState;
    private long sequenceNumber;

    public Session(AsyncDataConnection connection)
    {
        this.connection = connection;
    }

    public PublicState getPublicState()
    {
        return publicState;
    }

    public void setPublicState(PublicState publicState)
    {
        this.publicState = publicState;
        this.sequenceNumber = publicState.getSequenceCounter();
    }

    /**
     * The sequence number the lock expects on the next command.
     */
    public long getSequenceNumber()
    {
        return sequenceNumber;
    }

    /**
     * To be called once the lock has executed a command.
     */
    public void onCommandExecuted()
    {
        sequenceNumber++;
    }

    public Promise<Void> sendAsync(byte[] message, CancellationToken cancellationToken)
    {
        return connection.transmitAsync(message, cancellationToken);
    }

    public Promise<TapkeyMessage> receiveAsync(CancellationToken cancellationToken)
    {
        return Async.first(this::takeMessage).continueAsyncOnUi(message -> message != null
                ? Async.PromiseFromResult(message)
                : connection.receiveAsync(cancellationToken).continueAsyncOnUi(data -> {
                    received = Utils.concatBytes(received, data);
                    return receiveAsync(cancellationToken);
                }));
    }

    public Promise<TapkeyMessage> exchangeAsync(byte[] message, CancellationToken cancellationToken)
    {
        return sendAsync(message, cancellationToken).continueAsyncOnUi(ignore -> receiveAsync(cancellationToken));
    }

    /**
     * Returns the first whole message of the received bytes, or null if they don't hold one yet.
     */
    private TapkeyMessage takeMessage() throws ProtocolException
    {
        if (received.length == 0)
            return null;
        ByteArrayInputStream in = new ByteArrayInputStream(received);
        TapkeyMessage message;
        try {
            message = new TapkeyMessageCodec().decode(in);
        }
        catch (ProtocolException e) {
            if (e.getCause() instanceof EOFException)
                return null;
            throw e;
        }
        received = Arrays.copyOfRange(received, received.length - in.available(), received.length);
        return message;
    }
}
