/*
 * An ISO-DEP connection that can also tell its peer to end it.
 */
package net.dalsalix.nfc;

public interface DisconnectableIsoDepConnection extends IsoDepConnection, Disconnectable {
}
