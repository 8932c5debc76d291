package net.dalsalix.mc.ble;

import java.io.IOException;

/**
 * The platform's Bluetooth stack reported something it should not, e.g. a GATT error that cannot
 * occur at that point.
 */
public class BleInconsistencyException extends IOException
{
    public BleInconsistencyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
