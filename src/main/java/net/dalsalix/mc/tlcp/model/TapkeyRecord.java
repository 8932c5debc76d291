package net.dalsalix.mc.tlcp.model;

/**
 * One record of a TapkeyMessage. Without a record type, the payload is an already encoded record.
 */
public class TapkeyRecord extends Entity
{
    private final RecordType recordType;
    private final Integer relatesToRecordNo;
    private final byte[] payload;

    public TapkeyRecord(RecordType recordType, Integer relatesToRecordNo, byte[] payload)
    {
        this.recordType = recordType;
        this.relatesToRecordNo = relatesToRecordNo;
        this.payload = payload;
    }

    public RecordType getRecordType()
    {
        return recordType;
    }

    /**
     * The number (0-255) of the record this one answers, or null.
     */
    public Integer getRelatesToRecordNo()
    {
        return relatesToRecordNo;
    }

    public byte[] getPayload()
    {
        return payload;
    }
}
