package net.dalsalix.mc.tlcp.model;

/**
 * The type of a TapkeyRecord. The ordinal is the id on the wire (7 bits), so new types are only
 * ever appended.
 */
public enum RecordType
{
    PublicStateRequest,
    PublicState,
    Command,
    CommandResponse,
    FirmwareChunk
}
