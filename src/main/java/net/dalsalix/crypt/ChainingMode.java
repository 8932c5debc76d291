/*
 * The chaining modes a cipher is created with: ECB uses no IV, and CBC uses the one set with
 * setIv.
 */
package net.dalsalix.crypt;

public enum ChainingMode
{
    ECB,
    CBC
}
