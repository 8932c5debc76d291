/*
 * Reads and writes a container that signs and/or encrypts a payload with a symmetric key from the
 * certificate store. The wire layout is: version, flags, key header, IV, payload and, when signed,
 * a signature. The signature is computed over every byte that comes before it. Decoding copies
 * every byte it reads into a transcript buffer, so the signature can be checked before the payload
 * is decrypted. Encoding first builds the whole container in a memory buffer. That buffer is both
 * the signature input and what gets copied to the output at the end. createCipher is shared by
 * both directions and sets the key and IV before any transform is made.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.crypt.CryptoException;
import net.dalsalix.crypt.CryptoTransform;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.crypt.CipherAlgorithmFactory;
import net.dalsalix.mc.utils.SniffingInputStream;
import net.dalsalix.nfc.Utils;

public class CryptContainerCodec extends AbstractCodec<CryptContainer>
{
    private final static int FLAG_BIT_1                 = 1;
    private final static int FLAG_BIT_2                 = 2;
    private final static int FLAG_ENCRYPTED             = 4;
    private final static int FLAG_SIGNED                = 8;
    private final static int FLAG_NONCE                 = 16;
    private final static int FLAG_BIT_32                = 32;
    private final static int FLAG_BIT_64                = 64;

    private final CertificateStore certificateStore;
    private final int protocolVersion;

    public CryptContainerCodec(CertificateStore certificateStore, int protocolVersion)
    {
        super();
        this.certificateStore = certificateStore;
        this.protocolVersion = protocolVersion;
    }

    @Override
    public CryptContainer decode(InputStream in) throws ProtocolException
    {

        try {

            // Records all bytes that we read so that we can later verify the signature.
            ByteArrayOutputStream transcript = new ByteArrayOutputStream();
            DataReader data = new DataReader(new SniffingInputStream(in, transcript, true));

            // The version is a variable-length primitive. Version 1 travels as the single byte
            // 0x01: no leading ones, with 1 in the low seven bits, which matches writeVarByte in
            // encode.
            byte version = data.readSignedByte();
            if(version != 1) {
                throw new ProtocolException(27, "Unsupported symmetric key version " + version);
            }

            // Unlike the version, the flags are one raw byte, matching writeRawByte in encode.
            int flags = 0xff & data.readUnsignedByte();
            boolean fl_BIT_2 = (flags & FLAG_BIT_2) != 0;
            boolean fl_NONCE = (flags & FLAG_NONCE) != 0;
            boolean fl_SIGNED = (flags & FLAG_SIGNED) != 0;
            boolean fl_ENCRYPTED = (flags & FLAG_ENCRYPTED) != 0;
            boolean fl_BIT_32 = (flags & FLAG_BIT_32) != 0;
            boolean fl_BIT_64 = (flags & FLAG_BIT_64) != 0;

            // A crypt container must be used for signature, encryption or message digest.
            if(!fl_SIGNED && !fl_ENCRYPTED && !fl_BIT_32) {
                throw new ProtocolException(29, "A crpyt container must be used for signature, encryption or message digest.");
            }

            // After these checks, only flag sets reach the body if they have bit 2 set, at least
            // one of signed or encrypted, and none of nonce, bit 32 or bit 64. Bit 1 and the top
            // bit are never inspected. UnsupportedOperationException is unchecked, so the
            // IOException handler below does not turn it into a ProtocolException.
            if(fl_NONCE) {
                throw new UnsupportedOperationException();
            }
            if(fl_BIT_32) {
                throw new UnsupportedOperationException();
            }
            if(fl_BIT_64) {
                throw new UnsupportedOperationException();
            }
            if(!fl_SIGNED && !fl_ENCRYPTED) {
                throw new UnsupportedOperationException();
            }
            if(!fl_BIT_2) {
                throw new UnsupportedOperationException();
            }

            return readCryptBody(data, transcript, fl_SIGNED, fl_ENCRYPTED);
        }
        catch(IOException ex) {
            // Any read failure, including a stream that ends early, becomes code 28 without the
            // IOException attached.
            throw new ProtocolException(28);
        }
    }

    private CryptContainer readCryptBody(DataReader data, ByteArrayOutputStream transcript, boolean isSigned, boolean isEncrypted) throws IOException, ProtocolException
    {
        // The key reference is the raw key header bytes, length prefixes included, and the store
        // looks the key up with exactly these bytes.
        byte[] keyRef = readKeyHeader(data);

        SymmetricKey key = this.certificateStore.readSymmetricKey(keyRef);
        byte[] iv = data.readLengthPrefixedBytes();

        byte[] payload = data.readLengthPrefixedBytes();

        // The snapshot is taken before the signature field is read. The signed data is therefore
        // version, flags, key header, IV and payload, the same bytes the encoder signs.
        byte[] currentTranscript = isSigned ? transcript.toByteArray() : null;
        byte[] signature = isSigned ? data.readLengthPrefixedBytes() : null;

        // By this point the whole container has been consumed, so an unknown key leaves the stream
        // just past it and the caller gets null rather than an exception.
        if (key == null) {
            return null;
        }

        CipherAlgorithm cipher = createCipher(key, iv);

        // The flags allow signed-only or encrypted-only containers, but this body accepts only
        // both together and otherwise fails with code 0.
        if(!isSigned || !isEncrypted) {
            throw new ProtocolException(0, "Must sign AND encrypt.");
        }

        if(isSigned) {
            // Verification passes a null nonce to the signature algorithm.
            byte[] signatureDataReference = CipherAlgorithmFactory.createSignatureAlgorithm(key.getHashAlgorithm()).computeSignature(key, currentTranscript, iv, null);
            // MessageDigest.isEqual takes the same time however far the arrays match.
            if(!MessageDigest.isEqual(signature, signatureDataReference)) {
                throw new ProtocolException(2, "Signature invalid.");
            }
        }

        try {
            byte[] processedPayload = payload;
            if(isEncrypted) {
                CryptoTransform decrypter = cipher.createDecrypter();
                processedPayload = decrypter.doFinal(payload, 0, payload.length);
            }
            return new CryptContainer(isSigned, isEncrypted, keyRef, processedPayload, null);
        }
        catch (CryptoException e) {
            // Decryption failures become IOExceptions, which decode reports as code 28.
            throw new IOException(e);
        }
    }

    /**
     * Returns the two length bytes together with the contents. For example, 03 00 aa bb cc gives a
     * length of 3 and a 5-byte result, so the prefix stays part of the key reference.
     */
    private static byte[] readLengthPrefixed(DataReader data) throws IOException
    {
        byte[] lengthData = data.readBytes(2);
        // little-endian unsigned 16 bit length
        int length = (lengthData[0] & 0xff) + ((lengthData[1] & 0xff) << 8);
        byte[] contents = data.readBytes(length);
        return Utils.concatBytes(lengthData, contents);
    }

   private static byte[] readKeyBlock(DataReader data) throws IOException
   {
       return Utils.concatBytes(readLengthPrefixed(data), data.readBytes(4));
   }
    /**
     * Reads two key blocks (each a length-prefixed field plus 4 fixed bytes), then another
     * length-prefixed field and 4 more bytes. With every length zero the header is 6 + 6 + 2 + 4 =
     * 18 bytes.
     */
    private static byte[] readKeyHeader(DataReader data) throws IOException
    {
        return Utils.concatBytes(readKeyBlock(data),
                readKeyBlock(data),
                readLengthPrefixed(data),
                data.readBytes(4));
    }



    @Override
    public void encode(OutputStream out, CryptContainer entity) throws ProtocolException
    {
        // The key is looked up by the entity's reference, but what is written below is the key's
        // own reference.
        SymmetricKey key = this.certificateStore.readSymmetricKey(entity.getKeyRef());
        if (key == null) {
            throw new ProtocolException(0);
        }

        // Everything is built in memory first, so the signature can cover all earlier bytes and
        // nothing reaches out unless the whole body succeeds.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataWriter data = new DataWriter(buffer);

        // this this a signed or encrypted entity, it must contain a key block
        byte flags = (byte) (FLAG_BIT_2 | (entity.isEncrypted() ? FLAG_ENCRYPTED : 0) | (entity.isSigned() ? FLAG_SIGNED : 0) | (entity.getNonce() == null ? 0 : FLAG_NONCE));

        try {
            data.writeVarByte((byte) 1);
            data.writeRawByte(flags);
            data.writeRawBytes(key.getKeyRef());
            writeCryptBody(entity, key, buffer, data);
            buffer.writeTo(out);
        }
        catch(IOException e) {
            throw new ProtocolException(28, e);
        }
    }

    private void writeCryptBody(CryptContainer entity, SymmetricKey key, ByteArrayOutputStream buffer, DataWriter data) throws ProtocolException, IOException
    {
        // A fresh IV is generated for every encode and written in clear ahead of the payload.
        byte[] iv = CipherAlgorithmFactory.generateIv(key.getCipherAlgorithm());
        CipherAlgorithm cipher = createCipher(key, iv);
        CryptoTransform encrypter;
        try {
            encrypter = cipher.createEncrypter();
        }
        catch (CryptoException e) {
            throw new ProtocolException(0, e);
        }

        data.writeLengthPrefixed(iv);
        byte[] nonce = entity.getNonce();
        // From protocol version 7, a non-null nonce is written as a length-prefixed field after
        // the IV and is covered through the buffer bytes. In that case null is passed to the
        // signature algorithm. Below version 7, the nonce is not written but is passed to the
        // signature algorithm.
        if(protocolVersion >= 7) {
            nonce = null;
            if(entity.getNonce() != null) {
                data.writeLengthPrefixed(entity.getNonce());
            }
        }

        byte[] plainPayload = entity.getPayload();
        byte[] processedPayload;

        if(entity.isEncrypted()) {
            try {
                processedPayload = encrypter.doFinal(plainPayload, 0, plainPayload.length);
            }
            catch (Exception e) {
                throw new ProtocolException(28, e);
            }
        }
        else {
            processedPayload = plainPayload;
        }

        // write the payload
        data.writeLengthPrefixed(processedPayload);

        if(entity.isSigned()) {
            // The buffer now holds version, flags, key reference, IV, any nonce and the payload,
            // which is the same span decode snapshots.
            byte[] currentTranscript = buffer.toByteArray();
            byte[] signatureDataReference = CipherAlgorithmFactory.createSignatureAlgorithm(key.getHashAlgorithm()).computeSignature(key, currentTranscript, iv, nonce);
            data.writeLengthPrefixed(signatureDataReference);
        }
    }

    private CipherAlgorithm createCipher(SymmetricKey key, byte[] iv) throws ProtocolException
    {
        CipherAlgorithm cipher = CipherAlgorithmFactory.createCipherAlgorithm(key.getCipherAlgorithm());
        cipher.setKey(key.getKey());
        cipher.setIv(iv);
        return cipher;
    }
}
