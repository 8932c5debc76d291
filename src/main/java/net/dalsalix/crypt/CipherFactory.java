/*
 * Creates a CipherAlgorithm for a combination of cipher, chaining mode and padding.
 */
package net.dalsalix.crypt;

public interface CipherFactory
{
    CipherAlgorithm create(CipherType type, ChainingMode chainingMode, PaddingType paddingType) throws CryptoException;
}
