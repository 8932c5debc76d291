/*
 * Names the symmetric ciphers a SymmetricKey can use; only AES.
 */
package net.dalsalix.mc.model;

public enum SymmetricCipherAlgorithm
{
    Aes
}
