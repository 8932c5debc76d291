/*
 * Holds one key stored on this device as immutable fields: its grant id, the grant itself, and
 * four dates that bound its validity and renewal. Each value is stored exactly as passed, nulls
 * included.
 */
package com.zallevo.mobile.model;

import java.util.Date;

/**
 * A key kept on this device for one lock, with its validity, renewal dates and grant.
 */
public class KeyDetails {

    private final String grantId;
    /**
     * Date objects are mutable and returned by reference, so a caller that changes one changes
     * what this key reports.
     */
    private final Date validBefore;
    private final Date renewableFrom;
    private final Date autoRenewalScheduledAt;
    private final Date autorenewedBefore;
    /**
     * Stored separately from grantId; the constructor does not compare the two.
     */
    private final UserGrant grant;

    public KeyDetails(String grantId, Date validBefore, Date renewableFrom, Date autoRenewalScheduledAt, Date autorenewedBefore, UserGrant grant) {
        this.grantId = grantId;
        this.validBefore = validBefore;
        this.renewableFrom = renewableFrom;
        this.autoRenewalScheduledAt = autoRenewalScheduledAt;
        this.autorenewedBefore = autorenewedBefore;
        this.grant = grant;
    }

    public String getGrantId() {
        return grantId;
    }

    public Date getValidBefore() {
        return validBefore;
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

    public UserGrant getGrant() {
        return grant;
    }
}
