/*
 * Mutable bean with one field per key property, filled through setters and read back unchanged
 * through getters. The key's own times are Strings, while the grant's validity bounds are Dates,
 * so comparing a key time with a grant bound needs a parse first. Nothing checks that the values
 * are consistent, for example that createdAt comes before validBefore or that grantValidFrom comes
 * before grantValidBefore. Any field not yet set reads null.
 */
package com.briritra.tapkeywrapperlib;

import java.util.Date;

/**
 * A key as the app sees it: the key's own dates as UTC minute strings, and its grant's validity,
 * bound lock and owner.
 */
public class KeyInformation {

    /**
     * The key's own expiry, separate from grantValidBefore; either one may be set without the
     * other.
     */
    private String validBefore;
    private String autoRenewedAt;
    private String autoRenewedBefore;
    private String createdAt;
    private String grantId;
    private String renewableFrom;
    /**
     * Both grant bounds are kept as the caller's Date objects, not copies, so a later change to
     * such a Date shows here.
     */
    private Date grantValidFrom;
    private Date grantValidBefore;
    private String grantBoundLockTitle;
    /**
     * A String, like the physical lock ids BleLockScanner takes, which that interface describes as
     * the Base64 form of advertised lock ids.
     */
    private String grantBoundLockPhysicalLockId;
    private String ownerName;

    public String getValidBefore() {
        return validBefore;
    }

    public void setValidBefore(String validBefore) {
        this.validBefore = validBefore;
    }

    public String getAutoRenewedAt() {
        return autoRenewedAt;
    }

    public void setAutoRenewedAt(String autoRenewedAt) {
        this.autoRenewedAt = autoRenewedAt;
    }

    public String getAutoRenewedBefore() {
        return autoRenewedBefore;
    }

    public void setAutoRenewedBefore(String autoRenewedBefore) {
        this.autoRenewedBefore = autoRenewedBefore;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getGrantId() {
        return grantId;
    }

    public void setGrantId(String grantId) {
        this.grantId = grantId;
    }

    public String getRenewableFrom() {
        return renewableFrom;
    }

    public void setRenewableFrom(String renewableFrom) {
        this.renewableFrom = renewableFrom;
    }

    public Date getGrantValidFrom() {
        return grantValidFrom;
    }

    public void setGrantValidFrom(Date grantValidFrom) {
        this.grantValidFrom = grantValidFrom;
    }

    public Date getGrantValidBefore() {
        return grantValidBefore;
    }

    public void setGrantValidBefore(Date grantValidBefore) {
        this.grantValidBefore = grantValidBefore;
    }

    public String getGrantBoundLockTitle() {
        return grantBoundLockTitle;
    }

    public void setGrantBoundLockTitle(String grantBoundLockTitle) {
        this.grantBoundLockTitle = grantBoundLockTitle;
    }

    public String getGrantBoundLockPhysicalLockId() {
        return grantBoundLockPhysicalLockId;
    }

    public void setGrantBoundLockPhysicalLockId(String grantBoundLockPhysicalLockId) {
        this.grantBoundLockPhysicalLockId = grantBoundLockPhysicalLockId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
}
