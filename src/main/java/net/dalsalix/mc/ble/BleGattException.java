package net.dalsalix.mc.ble;

import java.io.IOException;

/**
 * A GATT operation completed with a status other than success.
 */
public class BleGattException extends IOException
{
    private final int errorCode;

    public BleGattException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * The GATT status the operation completed with.
     */
    public int getErrorCode()
    {
        return errorCode;
    }
}
