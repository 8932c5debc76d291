package net.dalsalix.mc.model;

/**
 * Reasons why a relayed operation or a WebSocket connection failed.
 */
public enum ValidityError {
    Generic,
    NetworkRelatedError,
    TransportProtocolError,
    LockCommunicationError,
    ServerSideError
}
