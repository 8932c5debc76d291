package net.dalsalix.mc.ble;

import java.io.IOException;

/**
 * The connection to the peer dropped while an operation was pending.
 */
public class ConnectionLostException extends IOException
{
    public ConnectionLostException()
    {
        super("connection lost");
    }

    public ConnectionLostException(String message)
    {
        super(message);
    }
}
