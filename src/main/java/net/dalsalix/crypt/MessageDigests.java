/*
 * Adapts the JDK's java.security.MessageDigest to this package's MessageDigest interface. Each
 * getInstance call creates its own JDK instance, and the returned object forwards every call to
 * it.
 */
package net.dalsalix.crypt;

import java.security.NoSuchAlgorithmException;

public class MessageDigests
{
    /**
     * @param algorithm a java.security name, e.g. "SHA-256"
     */
    public static MessageDigest getInstance(String algorithm)
    {
        final java.security.MessageDigest md;
        try {
            md = java.security.MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces unchecked, with the name as the message and the
            // JDK exception as the cause.
            throw new IllegalArgumentException(algorithm, e);
        }

        return new MessageDigest() {
            @Override
            public void reset()
            {
                md.reset();
            }

            @Override
            public void update(byte[] data)
            {
                md.update(data);
            }

            @Override
            public byte[] digest(byte[] data)
            {
                // The JDK digest(byte[]) adds the data, completes the hash and resets, so the same
                // object can start a new digest at once.
                return md.digest(data);
            }
        };
    }
}
