package net.dalsalix.mc.tlcp.model;

/**
 * What a lock tells anyone who asks, without keys: its id, its manufacturer, firmware type and
 * version, the protocol version it speaks and its command sequence counter.
 */
public class PublicState
{
    private final byte[] lockId;
    private final int manufacturerId;
    private final int fwType;
    private final int fwVersionInt;
    private final int protocolVersion;
    private final long sequenceCounter;

    public PublicState(byte[] lockId, int manufacturerId, int fwType, int fwVersionInt, int protocolVersion, long sequenceCounter)
    {
        this.lockId = lockId;
        this.manufacturerId = manufacturerId;
        this.fwType = fwType;
        this.fwVersionInt = fwVersionInt;
        this.protocolVersion = protocolVersion;
        this.sequenceCounter = sequenceCounter;
    }

    public byte[] getLockId()
    {
        return lockId;
    }

    public int getManufacturerId()
    {
        return manufacturerId;
    }

    public int getFwType()
    {
        return fwType;
    }

    public int getFwVersionInt()
    {
        return fwVersionInt;
    }

    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * The sequence number the lock expects on the next command; it counts up with each command
     * executed, so a recorded command can't be replayed.
     */
    public long getSequenceCounter()
    {
        return sequenceCounter;
    }
}
