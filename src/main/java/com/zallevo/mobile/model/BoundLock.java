/*
 * An immutable pair of the bound lock's display title and its physical lock id, both stored as
 * given, null included.
 */
package com.zallevo.mobile.model;

/**
 * The lock a grant is bound to.
 */
public class BoundLock {

    private final String title;
    private final String physicalLockId;

    public BoundLock(String title, String physicalLockId) {
        this.title = title;
        this.physicalLockId = physicalLockId;
    }

    public String getTitle() {
        return title;
    }

    public String getPhysicalLockId() {
        return physicalLockId;
    }
}
