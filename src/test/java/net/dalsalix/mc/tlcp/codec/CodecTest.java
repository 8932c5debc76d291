package net.dalsalix.mc.tlcp.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

import org.junit.Test;

public class CodecTest
{
    // Key header: three blocks of UInt16 length, bytes, four bytes.
    private static final byte[] KEY_REF = {2, 0, 'i', 'd', 0, 0, 0, 1, 1, 0, 'L', 0, 0, 0, 2, 0, 0, 9, 9, 9, 9};
    private static final SymmetricKey KEY = new SymmetricKey(KEY_REF,
            CodecUtils.parseFromHex("000102030405060708090a0b0c0d0e0f"),
            SymmetricCipherAlgorithm.Aes, SymmetricKey.HashAlgorithm.Cmac);
    private static final CertificateStore STORE = ref -> Arrays.equals(ref, KEY_REF) ? KEY : null;

    @Test
    public void messageWithRecordsRelatingAbove127SurvivesEncodeAndDecode() throws Exception
    {
        List<TapkeyRecord> records = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            RecordType type = RecordType.values()[i % RecordType.values().length];
            records.add(new TapkeyRecord(type, i % 3 == 0 ? null : i, new byte[] {(byte) i, 7}));
        }
        TapkeyMessageCodec codec = new TapkeyMessageCodec();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.encode(out, new TapkeyMessage(records));

        List<TapkeyRecord> decoded = codec.decode(new ByteArrayInputStream(out.toByteArray())).getRecords();

        assertEquals(200, decoded.size());
        for (int i = 0; i < 200; i++) {
            assertEquals(records.get(i).getRecordType(), decoded.get(i).getRecordType());
            assertEquals(records.get(i).getRelatesToRecordNo(), decoded.get(i).getRelatesToRecordNo());
            assertArrayEquals(records.get(i).getPayload(), decoded.get(i).getPayload());
        }
    }

    @Test
    public void byteLengthPrefixAndUnsignedByteReadBackAbove127() throws Exception
    {
        byte[] value = new byte[200];
        Arrays.fill(value, (byte) 0x5A);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(out);
        writer.writeByteLengthPrefixed(value);
        writer.writeRawByte((byte) 0xC8);

        DataReader reader = new DataReader(new ByteArrayInputStream(out.toByteArray()));
        assertArrayEquals(value, reader.readByteLengthPrefixed());
        assertEquals(0xC8, reader.readUnsignedByte());
        assertEquals(0, reader.available());
    }

    private static byte[] encodeContainer(byte[] payload) throws ProtocolException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CryptContainerCodec(STORE, 7).encode(out, new CryptContainer(true, true, KEY_REF, payload, null));
        return out.toByteArray();
    }

    private static CryptContainer decode(CertificateStore store, byte[] data) throws ProtocolException
    {
        return new CryptContainerCodec(store, 7).decode(new ByteArrayInputStream(data));
    }

    @Test
    public void signedEncryptedContainerRoundTripsUnderItsKey() throws Exception
    {
        byte[] payload = "open the door, please".getBytes("UTF-8");
        byte[] encoded = encodeContainer(payload);

        CryptContainer decoded = decode(STORE, encoded);

        assertTrue(decoded.isSigned() && decoded.isEncrypted());
        assertArrayEquals(KEY_REF, decoded.getKeyRef());
        assertArrayEquals(payload, decoded.getPayload());
        assertEquals(-1, Collections.indexOfSubList(bytes(encoded), bytes(payload)));
    }

    @Test
    public void flippedByteFailsSignatureAndUnknownKeyDecodesToNull() throws Exception
    {
        byte[] encoded = encodeContainer(new byte[40]);
        // The last 18 bytes are the length-prefixed signature; flip the last payload byte.
        byte[] tampered = encoded.clone();
        tampered[tampered.length - 19] ^= 0x01;
        try {
            decode(STORE, tampered);
            fail();
        }
        catch (ProtocolException e) {
            assertEquals(2, e.getCode());
        }

        assertNull(decode(ref -> null, encoded));
    }

    private static List<Byte> bytes(byte[] data)
    {
        List<Byte> result = new ArrayList<>();
        for (byte b : data) result.add(b);
        return result;
    }
}
