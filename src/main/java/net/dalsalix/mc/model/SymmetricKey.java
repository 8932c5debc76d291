package net.dalsalix.mc.model;

/**
 * A secret key shared with a lock, found by its key reference. The key reference is the key
 * header a CryptContainer carries: three blocks, each a UInt16 little-endian length, that many
 * bytes, then four bytes.
 */
public class SymmetricKey
{
    public enum HashAlgorithm
    {
        /** CMAC (NIST SP 800-38B) under the key's cipher. */
        Cmac
    }

    private final byte[] keyRef;
    private final byte[] key;
    private final SymmetricCipherAlgorithm cipherAlgorithm;
    private final HashAlgorithm hashAlgorithm;

    public SymmetricKey(byte[] keyRef, byte[] key, SymmetricCipherAlgorithm cipherAlgorithm, HashAlgorithm hashAlgorithm)
    {
        this.keyRef = keyRef;
        this.key = key;
        this.cipherAlgorithm = cipherAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
    }

    public byte[] getKeyRef()
    {
        return keyRef;
    }

    public byte[] getKey()
    {
        return key;
    }

    public SymmetricCipherAlgorithm getCipherAlgorithm()
    {
        return cipherAlgorithm;
    }

    public HashAlgorithm getHashAlgorithm()
    {
        return hashAlgorithm;
    }
}
