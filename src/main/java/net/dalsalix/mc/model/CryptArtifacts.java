package net.dalsalix.mc.model;

import java.util.Date;

/**
 * What a user needs for one lock key: the key id and the key reference the lock is shown, the
 * user's symmetric key for that lock, the bound lock's physical id (the key's store key), the
 * grant id and, from storage version 7 on, the grant itself.
 */
public class CryptArtifacts {

    private String keyId;
    private byte[] keyReference;
    private byte[] userKey;
    private String lockId;
    private Date validBefore;
    private String grantId;
    private GrantDto grant;
    private Date renewableFrom;
    private Date autoRenewalScheduledAt;
    private Date autorenewedBefore;

    public CryptArtifacts(String keyId, byte[] keyReference, byte[] userKey, String lockId, Date validBefore, String grantId, GrantDto grant) {
        this.keyId = keyId;
        this.keyReference = keyReference;
        this.userKey = userKey;
        this.lockId = lockId;
        this.validBefore = validBefore;
        this.grantId = grantId;
        this.grant = grant;
    }

    public String getKeyId() {
        return keyId;
    }

    public byte[] getKeyReference() {
        return keyReference;
    }

    public byte[] getUserKey() {
        return userKey;
    }

    /**
     * The physical id of the bound lock.
     */
    public String getLockId() {
        return lockId;
    }

    public Date getValidBefore() {
        return validBefore;
    }

    public String getGrantId() {
        return grantId;
    }

    public GrantDto getGrant() {
        return grant;
    }

    public void setGrant(GrantDto grant) {
        this.grant = grant;
    }

    public Date getRenewableFrom() {
        return renewableFrom;
    }

    public Date getAutoRenewalScheduledAt() {
        return autoRenewalScheduledAt;
    }

    public Date getAutorenewedBefore() {
        return autorenewedBefore;
    }
}
