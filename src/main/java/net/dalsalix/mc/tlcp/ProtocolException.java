package net.dalsalix.mc.tlcp;

/**
 * A lock protocol message could not be built or read. The code tells why, e.g. 2: signature
 * invalid, 28: malformed data.
 */
public class ProtocolException extends Exception
{
    private final int code;

    public ProtocolException(int code)
    {
        super("Protocol error " + code);
        this.code = code;
    }

    public ProtocolException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    public ProtocolException(int code, Throwable cause)
    {
        super("Protocol error " + code, cause);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
