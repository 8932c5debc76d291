/*
 * Converts unsigned 16, 32 and 48-bit integers to and from little-endian byte arrays; every width
 * goes through one shared reader and one shared writer.
 */
package net.dalsalix.util;

/**
 * Unsigned integers as little-endian bytes: the lowest byte first.
 */
public class BitConverter
{
    public static int ToUInt16(byte[] value)
    {
        return (int)toUnsigned(value, 2);
    }

    public static long ToUInt32(byte[] value)
    {
        return toUnsigned(value, 4);
    }

    public static long ToUInt48(byte[] value)
    {
        return toUnsigned(value, 6);
    }

    public static byte[] GetUInt16Bytes(int value)
    {
        return toBytes(value, 2);
    }

    public static byte[] GetUInt32Bytes(long value)
    {
        return toBytes(value, 4);
    }

    public static byte[] GetUInt48Bytes(long value)
    {
        return toBytes(value, 6);
    }

    private static long toUnsigned(byte[] value, int size)
    {
        long result = 0;
        // Walks from the highest byte down, shifting earlier bytes up, e.g. {0x34, 0x12} gives
        // 0x1234; only the first size bytes are read.
        for (int i = size - 1; i >= 0; i--)
            result = (result << 8) | (value[i] & 0xff);
        return result;
    }

    private static byte[] toBytes(long value, int size)
    {
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++)
            result[i] = (byte)(value >>> (8 * i));
        return result;
    }
}
