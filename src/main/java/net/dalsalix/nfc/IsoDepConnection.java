package net.dalsalix.nfc;

/**
 * A data connection speaking ISO-DEP (ISO 14443-4), carrying APDUs.
 */
public interface IsoDepConnection extends DataConnection {

    int getTimeout();

    void setTimeout(int timeout);

    String describe();
}
