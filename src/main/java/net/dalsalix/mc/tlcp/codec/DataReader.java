package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Func1;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.util.BitConverter;

public class DataReader
{
    private final DataInputStream input;


    public DataReader(InputStream input)
    {
        this.input = new DataInputStream(input);
    }

    public TkDateTime readMillisTime() throws IOException
    {
        return new TkDateTime(readUInt48());
    }

    public TkDateTime readMinuteTime() throws IOException
    {
        return MinuteTimeConverter.toDateTime(readUInt32());
    }

    public byte[] readByteLengthPrefixed() throws IOException
    {
        return readBytes(readUnsignedByte());
    }
    public byte[] readLengthPrefixedBytes() throws IOException
    {
        return readBytes(readUInt16());
    }

    public byte[] readFixedBytes(int length) throws IOException {
        return readBytes(length);
    }

    public byte[] readBytes(int size) throws IOException
    {
        byte[] buf = new byte[size];
        input.readFully(buf);
        return buf;
    }

    public int readUnsignedByte() throws IOException
    {
        return readFixedBytes(1)[0] & 0xff;
    }
    public byte readSignedByte() throws IOException
    {
        return readVarLengthPrimitive(1)[0];
    }
    public byte[] readVarLengthPrimitive(int size) throws IOException
    {
        int leadingOnes = 0;
        while(true){
            byte curByte = input.readByte();
            if(curByte == -1) {
                // a byte of all ones only extends the count of leading ones
                leadingOnes += 1;
            }
            else {
                int leadingOnesLocal = 1;
                while(leadingOnesLocal < 8) {
                    if(0 == ((1 << (8 - leadingOnesLocal)) & curByte)) {
                        break;
                    }
                    leadingOnesLocal += 1;
                }

                // compute the total number of leading ones.
                int leadingOnesTotal = leadingOnes * 8 + leadingOnesLocal - leadingOnes - 1;

                // check whether we read a zero bit starting a new byte.
                int bitsLeftInByte = 8 - leadingOnesLocal;
                boolean newByteStarted = (curByte & ((1 << bitsLeftInByte) - 1)) != 0;

                // compute the minimum number on bytes that encode the number.
                int effectiveSize = leadingOnesTotal + (newByteStarted ? 1 : 0);

                // our output array must be of the expected size
                if(effectiveSize > size) {
                    throw new IOException("Primitive doesn't fit in expected size (" + effectiveSize + "/" + size + ").");
                }

                byte[] result = new byte[size];

                if(newByteStarted) {
                    // the lowest order value byte is special.
                    // it contains remaining garbage in the top bits + payload
                    // trim the remaining garbage from the byte.
                    result[effectiveSize - 1] = (byte)(curByte & ((1 << bitsLeftInByte) - 1));
                }

                // read the remaining payload bytes
                for(int i = 0; i < leadingOnesTotal; i++) {
                    result[leadingOnesTotal - i - 1] = input.readByte();
                }

                // and return the byte array
                return result;
            }
        }
    }
    public <T> List<T> readList(Class<T> itemType, Func1<DataReader, T, ? extends IOException> itemReader) throws IOException
    {
        int length = readSignedByte() & 0xff;
        List<T> result = new ArrayList<T>(length);
        for(int i = 0; i < length; i++) {
            result.add(itemReader.invoke(this));
        }
        return result;
    }

    public int readUInt16() throws IOException
    {
        return BitConverter.ToUInt16(readFixedBytes(2));
    }
    public long readUInt32() throws IOException
    {
        return BitConverter.ToUInt32(readFixedBytes(4));
    }
    public long readUInt48() throws IOException
    {
        return BitConverter.ToUInt48(readFixedBytes(6));
    }

    public int available() throws IOException
    {
        return input.available();
    }
}
