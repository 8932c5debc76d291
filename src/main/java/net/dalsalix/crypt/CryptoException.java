/*
 * A checked exception that carries, as its cause, the failure the cryptography library reported.
 */
package net.dalsalix.crypt;

public class CryptoException extends Exception
{
    public CryptoException(Throwable cause)
    {
        super(cause);
    }
}
