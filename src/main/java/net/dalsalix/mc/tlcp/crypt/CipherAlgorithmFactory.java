/*
 * Builds the block ciphers, ivs and MAC signatures for the lock protocol's keys. Each protocol
 * cipher algorithm is mapped to the crypto library's cipher type by its enum constant name.
 * createCipherAlgorithm is the core: create wraps it for callers that cannot declare the checked
 * ProtocolException, while generateIv and the signature algorithm build a cipher to learn its
 * block size. Crypto library failures surface as ProtocolException code 0. All ivs come from one
 * shared SecureRandom.
 */
package net.dalsalix.mc.tlcp.crypt;

import java.security.SecureRandom;

import net.dalsalix.crypt.CMAC;
import net.dalsalix.crypt.ChainingMode;
import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.crypt.CipherFactories;
import net.dalsalix.crypt.CipherType;
import net.dalsalix.crypt.CryptoException;
import net.dalsalix.crypt.PaddingType;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.nfc.Utils;

/**
 * Ciphers, ivs and signatures for the keys of the lock protocol. A cipher is CBC with PKCS#7
 * padding; a signature is the key's MAC over the data, chained from the iv.
 */
public class CipherAlgorithmFactory
{
    private static final SecureRandom random = new SecureRandom();

    public interface SignatureAlgorithm
    {
        /**
         * @param nonce signed after the data, or null
         */
        byte[] computeSignature(SymmetricKey key, byte[] data, byte[] iv, byte[] nonce) throws ProtocolException;
    }

    public static CipherAlgorithm create(SymmetricCipherAlgorithm algorithm)
    {
        try {
            return createCipherAlgorithm(algorithm);
        }
        catch (ProtocolException e) {
            // Rethrown unchecked, with the ProtocolException as its cause, for callers that cannot
            // declare the checked exception.
            throw new IllegalArgumentException(e);
        }
    }

    public static CipherAlgorithm createCipherAlgorithm(SymmetricCipherAlgorithm algorithm) throws ProtocolException
    {
        try {
            // Only the block cipher varies with the algorithm; the chaining mode is CBC and the
            // padding PKCS#7.
            return CipherFactories.getInstance().create(toCipherType(algorithm), ChainingMode.CBC, PaddingType.Pkcs7);
        }
        catch (CryptoException e) {
            throw new ProtocolException(0, e);
        }
    }

    /**
     * A fresh random iv of one block.
     */
    public static byte[] generateIv(SymmetricCipherAlgorithm algorithm) throws ProtocolException
    {
        // The iv is exactly one cipher block long, so a cipher with 16-byte blocks gets 16 random
        // bytes.
        byte[] iv = new byte[createCipherAlgorithm(algorithm).getBlockSize()];
        random.nextBytes(iv);
        return iv;
    }

    /**
     * @param hashAlgorithm Cmac, the only hash algorithm
     */
    public static SignatureAlgorithm createSignatureAlgorithm(SymmetricKey.HashAlgorithm hashAlgorithm)
    {
        return new SignatureAlgorithm() {
            @Override
            public byte[] computeSignature(SymmetricKey key, byte[] data, byte[] iv, byte[] nonce) throws ProtocolException
            {
                // With a nonce, the MAC covers data followed by nonce, e.g. 10 data bytes and 8
                // nonce bytes are signed as one 18-byte input; without one, data alone.
                byte[] signed = nonce == null ? data : Utils.concatBytes(data, nonce);
                int blockSize = createCipherAlgorithm(key.getCipherAlgorithm()).getBlockSize();
                try {
                    // The MAC uses the key's own cipher and that cipher's block size, chained from
                    // the given iv.
                    return CMAC.cmac(toCipherType(key.getCipherAlgorithm()), key.getKey(), signed, blockSize, iv, false);
                }
                catch (CryptoException e) {
                    throw new ProtocolException(0, e);
                }
            }
        };
    }

    private static CipherType toCipherType(SymmetricCipherAlgorithm algorithm)
    {
        // Depends on both enums naming their constants alike; a protocol algorithm without a
        // same-named cipher type makes valueOf throw IllegalArgumentException.
        return CipherType.valueOf(algorithm.name());
    }
}
