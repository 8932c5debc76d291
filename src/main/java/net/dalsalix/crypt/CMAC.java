/*
 * Computes a CMAC-style message authentication code with a block cipher taken from the shared
 * cipher factory. Two subkeys are derived by ECB-encrypting a zero block and doubling it with a
 * one-bit left shift and a conditional XOR. The message is then CBC-encrypted with its last block
 * masked by one of those subkeys, and the final cipher block, truncated to the requested size, is
 * the tag. Only block sizes of 8 and 16 bytes are accepted.
 */
package net.dalsalix.crypt;

import java.util.Arrays;

import net.dalsalix.nfc.Utils;

public class CMAC
{

    /**
     * Low byte of the reduction constant XORed in when a doubling overflows, for 16-byte blocks;
     * the next constant is for 8-byte blocks.
     */
    private static final byte R128_LSB = (byte)0x87;
    private static final byte R64_LSB = 0x1B;

    // pre: size == 8 | 16
    private static void generateSubkeys (CryptoTransform transform, byte[] k1, byte[] k2)
    {
        // Both subkey buffers must match the cipher's block size, because they are filled byte for
        // byte from the encrypted zero block.
        int blockSize = transform.getBlockSize();
        if (k1.length != blockSize || k2.length != blockSize)
            throw new IllegalArgumentException();

        // 1.a
        byte[] l = transform.update(new byte[blockSize], 0, blockSize);

        // 1.b, 1.c
        byte r = getRb(blockSize);

        // 1.d
        if (leftShift1Bit(l))
        {
            // When the top bit fell off during the shift, the constant is folded into the last
            // byte; k2 is then the doubling of k1, computed in place on the same buffer.
            l[l.length - 1] ^= r;
        }
        Utils.copyBytes(l, 0, blockSize, k1, 0);

        // 1.e
        if (leftShift1Bit(l))
        {
            l[l.length - 1]  ^= r;
        }
        Utils.copyBytes(l, 0, blockSize, k2, 0);

    }

    // pre: bs == 8 | 16
    private static byte getRb (int bs)
    {
        switch (bs)
        {
        case 16: return R128_LSB;
        case  8: return R64_LSB;
        default: throw new IllegalArgumentException();
        }
    }

    // true if carry
    private static boolean leftShift1Bit (byte[] b)
    {
        int carry = 0;

        // Walks from the last byte to the first, so each byte receives the top bit of the byte
        // after it; for example {0x80, 0x01} becomes {0x00, 0x02} and the method returns true.
        for (int i = b.length - 1; i >= 0; --i)
        {
            int bNext = (b[i] & 0x80) != 0 ? 1 : 0;
            b[i] = (byte)((b[i] << 1) | carry);
            carry = bNext;
        }

        return carry != 0;
    }

    public static byte[] cmac(
                final CipherType algorithm,
                final byte[] key,
                final byte[] data,
                final int returnDataSize,
                final byte[] iv,
                final boolean updateIv)
            throws CryptoException
    {
        CipherFactory cf = CipherFactories.getInstance();

        // Sub key generation

        CipherAlgorithm aesE = cf.create(algorithm, ChainingMode.ECB, PaddingType.None);
        final int blockSize = aesE.getBlockSize();
        byte[] k1 = new byte[blockSize];
        byte[] k2 = new byte[blockSize];
        aesE.setKey(key);
        CryptoTransform ecbEncrypter = aesE.createEncrypter();
        generateSubkeys(ecbEncrypter, k1, k2);

        // AES.CBC encrypt
        CipherAlgorithm cipher = cf.create(algorithm, ChainingMode.CBC, PaddingType.None);
        cipher.setKey(key);
        // Without a caller IV the chain starts from an all-zero block.
        byte ivData[] = iv != null ? iv : new byte[blockSize];
        cipher.setIv(ivData);
        CryptoTransform ct = cipher.createEncrypter();

        // Offset of the last block, full or partial, that gets subkey masking: 20 bytes with
        // 16-byte blocks give offset 16 and 4 remaining, 32 bytes give 16 and a full 16 remaining,
        // and empty data gives 0 and 0.
        final int dataOffsetK1 = data.length == 0 ? 0 : ((data.length - 1) / blockSize) * blockSize;
        final int remainingDataBytes = data.length - dataOffsetK1;

        // Only the blocks before that last one go through CBC here; for data of one block or less
        // the length is zero.
        ct.update(data, 0, dataOffsetK1);

        byte[] finalBlockToProcess = new byte[blockSize];
        Utils.copyBytes(data, dataOffsetK1, remainingDataBytes, finalBlockToProcess, 0);
        // A complete last block is masked with k1; a partial or empty one gets a single 0x80 byte,
        // followed by the zeros already in the buffer, and is masked with k2.
        if (remainingDataBytes == blockSize)
        {
            Utils.xorIp(finalBlockToProcess, k1);
        }
        else
        {
            finalBlockToProcess[remainingDataBytes] = (byte)0x80;
            Utils.xorIp(finalBlockToProcess, k2);
        }

        // The encrypted masked block is the full, untruncated tag.
        byte[] mac = ct.update(finalBlockToProcess, 0, blockSize);
        // Arrays.copyOfRange zero-pads when returnDataSize exceeds the block size and throws on a
        // negative size.
        byte[] truncatedMac = Arrays.copyOfRange(mac, 0, returnDataSize);

        // The IV array is written only when the caller both supplied one and asked for the update.
        if (updateIv && iv != null)
            Utils.copyBytes(mac, 0, iv, 0, Math.max(mac.length, iv.length));
        return truncatedMac;
    }

    /**
     * AES shortcut that never writes back to iv.
     */
    public static byte[] cmac(byte[] key, byte[] data, int returnSize, byte[] iv)
            throws CryptoException
    {
        return cmac(CipherType.Aes, key, data, returnSize, iv, false);
    }
}
