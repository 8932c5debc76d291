/*
 * The padding schemes: None needs input that fills whole blocks, and Pkcs7 always pads up to a
 * whole block.
 */
package net.dalsalix.crypt;

public enum PaddingType
{
    None,
    Pkcs7
}
