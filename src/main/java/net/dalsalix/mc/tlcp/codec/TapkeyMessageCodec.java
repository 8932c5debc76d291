/*
 * Encodes a message as a list of records: a count, then for each record a type byte, an optional
 * flags byte and related record number, and a length-prefixed payload. readRecord and writeRecord
 * handle single records, while readBody and writeBody wrap them with DataReader.readList and
 * DataWriter.writeList. In the type byte, the low seven bits are the RecordType ordinal and the
 * high bit says a flags byte follows.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Action2;
import com.zallevo.mobile.utils.Func1;

import java.io.IOException;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

public class TapkeyMessageCodec extends AbstractCodec<TapkeyMessage> {

	private final static int RELATES_TO_FLAG = 0x01;
	
	public static TapkeyRecord readRecord(DataReader data) throws IOException {
		int recordType = data.readUnsignedByte();
		// An index beyond the known record types throws an unchecked
		// ArrayIndexOutOfBoundsException.
		RecordType type = RecordType.values()[recordType & 0x7f];
		boolean relatesToFlag = (recordType & 0x80) != 0;
		
		// A flags byte is present only when the high bit is set. For example, 0x83 means type 3
		// followed by a flags byte.
		int flags = relatesToFlag ? data.readUnsignedByte() : 0;
		
		Integer relatesToRecordNo = null;
		if ((flags & RELATES_TO_FLAG) != 0)
			relatesToRecordNo = data.readUnsignedByte();
		byte[] payload = data.readLengthPrefixedBytes();
		return new TapkeyRecord(type, relatesToRecordNo, payload);
	}

    @Override
    protected void writeBody(final DataWriter data, TapkeyMessage entity, int bodyLength)
            throws ProtocolException, IOException {
        data.writeList(entity.getRecords(), new Action2<TapkeyRecord, DataWriter, IOException>() {
            @Override
            public void invoke(TapkeyRecord record, DataWriter writer) throws IOException {
                writeRecord(writer, record);
            }
        });

    }

	public static void writeRecord(DataWriter data, TapkeyRecord record) throws IOException {
		// A record without a type is written as its payload bytes alone, with no type byte or
		// length prefix.
		if (record.getRecordType() == null)
            data.writeRawBytes(record.getPayload());
        else
        {
            boolean relatesToFlag = record.getRelatesToRecordNo() != null;
            // The ordinal must fit in seven bits for readRecord to recover it, because the high
            // bit is the relates-to marker.
            int flags = record.getRecordType().ordinal() | (relatesToFlag ? 0x80 : 0);
            data.writeRawByte((byte)flags);
            if (relatesToFlag) {
                // Inside this branch relatesToFlag is always true, so the flags byte is always
                // 0x01.
                data.writeRawByte((byte)(relatesToFlag ? RELATES_TO_FLAG : 0));
                // The record number is cut to one byte, and readRecord reads it as unsigned, so
                // values 0–255 survive the round trip.
                data.writeRawByte(record.getRelatesToRecordNo().byteValue());
            }
            data.writeLengthPrefixed(record.getPayload());
        }
	}

	@Override
	protected TapkeyMessage readBody(final DataReader data, int bodyLength) throws ProtocolException {
		Func1<DataReader, TapkeyRecord, IOException> recordReader = new Func1<DataReader, TapkeyRecord, IOException>() {

			@Override
			public TapkeyRecord invoke(DataReader reader) throws IOException {
				return readRecord(reader);
			}
		};
		try {
			return new TapkeyMessage(data.readList(TapkeyRecord.class, recordReader));
		}
		catch (IOException e) {
			// List and record read failures surface as code 28 with the cause attached.
			throw new ProtocolException(28, e);
		}
	}



}
