package net.dalsalix.crypt;

/**
 * One pass of encryption or decryption. update returns the output of the complete blocks seen so
 * far, doFinal the rest, including padding.
 */
public interface CryptoTransform
{
    int getBlockSize();

    byte[] update(byte[] data, int offset, int length);

    byte[] doFinal(byte[] data, int offset, int length) throws CryptoException;
}
