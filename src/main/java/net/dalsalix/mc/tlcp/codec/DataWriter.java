/*
 * Writes protocol primitives to an output stream: fixed-width integers through BitConverter,
 * times, byte arrays with one- or two-byte length prefixes, lists, and a variable-length integer
 * encoding that DataReader.readVarLengthPrimitive reverses. In that encoding, the count of leading
 * one bits gives how many bytes follow the first. Values arrive as little-endian byte arrays,
 * while the bytes are emitted most significant first.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Action2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.util.BitConverter;

public class DataWriter
{
    private final DataOutputStream out;

    public DataWriter(OutputStream out)
    {
        this.out = new DataOutputStream(out);
    }

    public void writeMillisTime(TkDateTime time) throws IOException
    {
        writeUInt48(time.getMillisSince2000());
    }

    public void writeMinuteTime(TkDateTime time) throws IOException
    {
        writeUInt32(MinuteTimeConverter.toMinutes(time));
    }

    public void writeByteLengthPrefixed(byte[] value) throws IOException
    {
        // A null value is written as a single 0x00 byte (the variable encoding of zero), so the
        // reader gets an empty array, not null. Lengths above 255 cannot fit the one-byte prefix
        // and throw.
        if(value == null) {
            writeVarByte((byte)0);
        }
        else if(value.length > 255) {
            throw new IOException();
        }
        else {
            writeRawByte((byte)value.length);
            writeRawBytes(value);
        }
    }

    public void writeLengthPrefixed(byte[] value) throws IOException
    {
        // Null is written as a zero length, which a reader sees as an empty array.
        if(value == null) {
            writeUInt16(0);
        }
        else {
            writeUInt16(value.length);
            writeRawBytes(value);
        }
    }

    public void writeUInt16(int value) throws IOException
    {
        writeBytes(BitConverter.GetUInt16Bytes(value));
    }
    public void writeUInt32(long value) throws IOException
    {
        writeBytes(BitConverter.GetUInt32Bytes(value));
    }

    public void writeBytes(byte[] value) throws IOException
    {
        out.write(value);
    }

    public void writeUInt48(long value) throws IOException
    {
        writeBytes(BitConverter.GetUInt48Bytes(value));
    }

    public void writeVarByte(byte value) throws IOException {
        writeVarLengthPrimitive(new byte[] { value });
    }
    public void writeRawByte(byte value) throws IOException {
        writeBytes(new byte[] { value });
    }

    public void writeVarLengthPrimitive(byte[] value) throws IOException
    {
        // For example, {0x80} has 8 significant bits, so lengthSize is (8 + 6) / 7 = 2. There are
        // no 0xff bytes, the header holds one leading one (0x80), and the output is 80 80. Zero is
        // written as the single byte 0x00.
        int significantBits = significantBitCount(value);
        if(significantBits == 0) {
            out.write(0);
            return;
        }
        // the total number of encoded bytes, at seven payload bits per byte
        int lengthSize = (significantBits + 6) / 7;
        // Each complete 0xff byte carries eight of the length-minus-one leading ones. The
        // remainder goes into the header byte.
        int numLeadingOnes = (lengthSize - 1) / 8;

        // write the bytes consisting of leading ones only
        for(int i = 0; i < numLeadingOnes; i++) {
            out.write(0xff);
        }

        // number of remaining leading ones in the header byte
        int headerOnes = (lengthSize - 1) % 8;
        // compute header byte
        byte headerByte = (byte)(((1 << headerOnes) - 1) << (8 - headerOnes));

        // number of data bytes written after the header byte
        int numWrittenDataBytes = lengthSize - numLeadingOnes - 1;
        // When the value is longer than the data bytes that follow, its top byte fits in the
        // header's low bits after the leading ones.
        if(value.length > numWrittenDataBytes) {
            headerByte |= value[numWrittenDataBytes];
        }
        out.write(headerByte);

        // The remaining bytes are written from most to least significant, reversing the
        // little-endian array.
        for(int i = 0; i < numWrittenDataBytes; i++) {
            out.write(value[numWrittenDataBytes - i - 1]);
        }
    }

    public <T> void writeList(List<T> records, Action2<T, DataWriter, ? extends IOException> recordWriter) throws IOException
    {
        // A null list is written as count 0, exactly like an empty one. The size goes through
        // writeVarByte after truncation to a byte, and the reader masks it back to 0–255.
        if(records == null) {
            writeVarByte((byte)0);
            return;
        }

        writeVarByte((byte)records.size());
        for(T record : records) {
            recordWriter.invoke(record, this);
        }
    }

    /**
     * Returns the position of the highest set bit, or 0 for a zero byte. For example, 0x05 gives
     * 3.
     */
    private static int bitLength(byte value)
    {
        int bits;
        for(bits = 8; bits > 0 && ((1 << (bits - 1)) & value) == 0; bits--) {}
        return bits;
    }

    // number of bits up to the highest set bit, bytes in little-endian order
    private static int significantBitCount(byte[] value)
    {
        // For example, {0x34, 0x01} has two significant bytes and gives 1 * 8 + bitLength(0x01) =
        // 9.
        int length = significantByteCount(value);
        if(length == 0) {
            return 0;
        }
        length--;
        return length * 8 + bitLength(value[length]);
    }

    // length without trailing zero bytes
    private static int significantByteCount(byte[] value)
    {
        int length;
        for(length = value.length; length > 0 && value[length - 1] == 0; length--) {}
        return length;
    }

    public void writeRawBytes(byte[] byteBlock) throws IOException
    {
        out.write(byteBlock);
    }
}
