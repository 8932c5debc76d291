package com.zallevo.mobile.model;

import java.util.Date;

/**
 * The permission a lock's owner gave the user: on which lock, from when until when.
 */
public class UserGrant {

    private final Date validFrom;
    private final Date validBefore;
    private final BoundLock boundLock;
    private final Owner owner;

    public UserGrant(Date validFrom, Date validBefore, BoundLock boundLock, Owner owner) {
        this.validFrom = validFrom;
        this.validBefore = validBefore;
        this.boundLock = boundLock;
        this.owner = owner;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidBefore() {
        return validBefore;
    }

    public BoundLock getBoundLock() {
        return boundLock;
    }

    public Owner getOwner() {
        return owner;
    }
}
