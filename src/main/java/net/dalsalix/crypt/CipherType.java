/*
 * The ciphers a factory can create; each name is upper-cased into the JCA algorithm name.
 */
package net.dalsalix.crypt;

public enum CipherType
{
    Aes
}
