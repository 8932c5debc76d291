/*
 * Checks the CMAC helper against known tags for a 16-byte key and a 32-byte key. A local helper
 * turns the hex inputs into bytes, asks for a 16-byte tag and returns that tag as lowercase hex
 * for comparison.
 */
package net.dalsalix.crypt;

import static org.junit.Assert.assertEquals;

import net.dalsalix.mc.tlcp.codec.CodecUtils;

import org.junit.Test;

public class CMACTest
{
    /**
     * A 64-byte message written as 128 hex digits over two literals.
     */
    private static final String M = "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
            + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710";

    private static String cmac(String key, String message) throws CryptoException
    {
        byte[] mac = CMAC.cmac(CodecUtils.parseFromHex(key), CodecUtils.parseFromHex(message), 16, null);
        // Lowercasing makes the comparison independent of the letter case that toHex produces.
        return CodecUtils.toHex(mac).toLowerCase();
    }

    @Test
    public void aes128GivesRfc4493Results() throws Exception
    {
        String k = "2b7e151628aed2a6abf7158809cf4f3c";
        // The empty message is the edge case where no full block of input exists.
        assertEquals("bb1d6929e95937287fa37d129b756746", cmac(k, ""));
        assertEquals("51f0bebf7e3b9d92fc49741779363cfe", cmac(k, M));
    }

    @Test
    public void aes256GivesSp800_38bResult() throws Exception
    {
        String k = "603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4";
        // The first 32 hex digits are the first 16 bytes of M, so exactly one full block.
        assertEquals("28a7023f452e8f82bd4bf28d8c37c35c", cmac(k, M.substring(0, 32)));
    }
}
