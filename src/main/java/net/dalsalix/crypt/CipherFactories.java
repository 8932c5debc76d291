/*
 * Gives one shared CipherFactory backed by the Java Cryptography Architecture. create turns the
 * cipher type, chaining mode and padding into a JCA transformation string and returns an algorithm
 * object that only stores the key and IV. Each createEncrypter or createDecrypter call builds and
 * initializes a fresh Cipher from the current key and IV and wraps it as a CryptoTransform. So
 * setKey, and setIv for CBC, must come before a transform is created.
 */
package net.dalsalix.crypt;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherFactories
{
    private static final CipherFactory INSTANCE = new JcaCipherFactory();

    public static CipherFactory getInstance()
    {
        return INSTANCE;
    }

    private static class JcaCipherFactory implements CipherFactory
    {
        @Override
        public CipherAlgorithm create(CipherType type, ChainingMode chainingMode, PaddingType paddingType) throws CryptoException
        {
            // Locale.ROOT makes the upper-casing independent of the default locale. For example,
            // Aes with CBC and Pkcs7 gives the key algorithm "AES" and the transformation
            // "AES/CBC/PKCS5Padding".
            String name = type.name().toUpperCase(Locale.ROOT);
            // The JCA's PKCS5Padding pads to the cipher's block size, which is PKCS#7.
            String transformation = name + "/" + chainingMode.name() + "/"
                    + (paddingType == PaddingType.Pkcs7 ? "PKCS5Padding" : "NoPadding");
            try {
                // Looked up once here, so that a missing algorithm fails early.
                int blockSize = Cipher.getInstance(transformation).getBlockSize();
                // The block size is kept (16 for AES), so getBlockSize needs no Cipher.
                return new JcaCipherAlgorithm(name, transformation, chainingMode, blockSize);
            }
            catch (GeneralSecurityException e) {
                // An unknown algorithm or padding surfaces as a checked CryptoException that
                // carries the JCA cause.
                throw new CryptoException(e);
            }
        }
    }

    private static class JcaCipherAlgorithm implements CipherAlgorithm
    {
        private final String keyAlgorithm;
        private final String transformation;
        private final ChainingMode chainingMode;
        private final int blockSize;
        /**
         * This is null until setKey is called. A null or empty key makes the SecretKeySpec
         * constructor throw IllegalArgumentException, which is not wrapped.
         */
        private byte[] key;
        private byte[] iv;

        JcaCipherAlgorithm(String keyAlgorithm, String transformation, ChainingMode chainingMode, int blockSize)
        {
            this.blockSize = blockSize;
            this.keyAlgorithm = keyAlgorithm;
            this.transformation = transformation;
            this.chainingMode = chainingMode;
        }

        @Override
        public int getBlockSize()
        {
            return blockSize;
        }

        @Override
        public void setKey(byte[] key)
        {
            this.key = key;
        }

        @Override
        public void setIv(byte[] iv)
        {
            this.iv = iv;
        }

        @Override
        public CryptoTransform createEncrypter() throws CryptoException
        {
            return createTransform(Cipher.ENCRYPT_MODE);
        }

        @Override
        public CryptoTransform createDecrypter() throws CryptoException
        {
            return createTransform(Cipher.DECRYPT_MODE);
        }

        private CryptoTransform createTransform(int mode) throws CryptoException
        {
            try {
                final Cipher cipher = Cipher.getInstance(transformation);
                SecretKeySpec keySpec = new SecretKeySpec(key, keyAlgorithm);
                // ECB takes no IV, so any IV set is ignored here.
                if (chainingMode == ChainingMode.ECB) {
                    cipher.init(mode, keySpec);
                }
                else {
                    // CBC needs setIv first with exactly one block, e.g. 16 bytes for AES.
                    // Otherwise init throws InvalidAlgorithmParameterException, which is wrapped
                    // as CryptoException.
                    cipher.init(mode, keySpec, new IvParameterSpec(iv));
                }
                // Each transform owns its own Cipher, so an encrypter and a decrypter from the
                // same algorithm share no buffered state. A later setKey or setIv affects only
                // transforms created afterwards.
                return new JcaCryptoTransform(cipher);
            }
            catch (GeneralSecurityException e) {
                throw new CryptoException(e);
            }
        }
    }

    private static class JcaCryptoTransform implements CryptoTransform
    {
        private final Cipher cipher;

        JcaCryptoTransform(Cipher cipher)
        {
            this.cipher = cipher;
        }

        @Override
        public int getBlockSize()
        {
            return cipher.getBlockSize();
        }

        @Override
        public byte[] update(byte[] data, int offset, int length)
        {
            // Cipher.update returns null when the input completes no block. For example, with AES
            // encryption, 10 bytes give an empty array, and 10 more give 16 bytes with 4 still
            // buffered.
            byte[] result = cipher.update(data, offset, length);
            return result != null ? result : new byte[0];
        }

        @Override
        public byte[] doFinal(byte[] data, int offset, int length) throws CryptoException
        {
            try {
                // Processes the buffered bytes plus padding. With Pkcs7, 20 bytes in total encrypt
                // to 32. With None, a total that is not a whole number of blocks fails with
                // IllegalBlockSizeException, and bad padding on decryption fails with
                // BadPaddingException; both are wrapped.
                return cipher.doFinal(data, offset, length);
            }
            catch (GeneralSecurityException e) {
                throw new CryptoException(e);
            }
        }
    }
}
