package net.dalsalix.crypt;

public interface MessageDigest
{
    void reset();

    void update(byte[] data);

    /**
     * Adds data, returns the digest and resets.
     */
    byte[] digest(byte[] data);
}
