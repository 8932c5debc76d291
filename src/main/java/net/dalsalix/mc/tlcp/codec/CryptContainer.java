/*
 * A plain data holder for one crypt container. It stores whether the payload is signed and
 * encrypted, the key reference used to find the symmetric key, the payload and an optional nonce.
 * Getters return the stored arrays themselves rather than copies, so the caller and the container
 * share them.
 */
package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.Entity;

public class CryptContainer extends Entity
{
    private boolean signed;
    private boolean encrypted;
    private byte[] keyRef;
    private byte[] payload;
    private byte[] nonce;

    public byte[] getKeyRef()
    {
        return keyRef;
    }

    public boolean isEncrypted()
    {
        return this.encrypted;
    }
    public void setEncrypted(boolean value)
    {
        this.encrypted = value;
    }
    public void setNonce(byte[] nonce)
    {
        this.nonce = nonce;
    }
    public void setKeyRef(byte[] keyRef)
    {
        this.keyRef = keyRef;
    }
    public void setSigned(boolean value)
    {
        this.signed = value;
    }

    /**
     * The codec's decoder builds each container with the already decrypted payload and a null
     * nonce. For encoding, the codec reads the plain payload from here and encrypts it itself.
     */
    public CryptContainer(boolean signed, boolean encrypted, byte[] keyRef, byte[] payload, byte[] nonce) {
        super();
        this.signed = signed;
        this.encrypted = encrypted;
        this.keyRef = keyRef;
        this.payload = payload;
        this.nonce = nonce;
    }

    public boolean isSigned()
    {
        return signed;
    }

    public byte[] getNonce()
    {
        return nonce;
    }

    public byte[] getPayload()
    {
        return payload;
    }
    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }
}
