/*
 * A configured block cipher: set the key, and for CBC the IV, then create encrypting or decrypting
 * transforms.
 */
package net.dalsalix.crypt;

public interface CipherAlgorithm
{
    int getBlockSize();

    void setKey(byte[] key);

    void setIv(byte[] iv);

    CryptoTransform createEncrypter() throws CryptoException;

    CryptoTransform createDecrypter() throws CryptoException;
}
