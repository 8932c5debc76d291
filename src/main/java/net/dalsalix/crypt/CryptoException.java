package net.dalsalix.crypt;

public class CryptoException extends Exception
{
    public CryptoException(String message)
    {
        super(message);
    }

    public CryptoException(Throwable cause)
    {
        super(cause);
    }
}
