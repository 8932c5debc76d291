package net.dalsalix.mc.model;

import java.util.Date;

/**
 * A grant as the backend issues it: the right of a user to a lock for a time, with the bound
 * lock and its owner. A null bound is open.
 */
public class GrantDto {

    private String id;
    private Date validFrom;
    private Date validBefore;
    private String boundLockPhysicalLockId;
    private String boundLockTitle;
    private String ownerName;

    public GrantDto(String id, Date validFrom, Date validBefore, String boundLockPhysicalLockId, String boundLockTitle, String ownerName) {
        this.id = id;
        this.validFrom = validFrom;
        this.validBefore = validBefore;
        this.boundLockPhysicalLockId = boundLockPhysicalLockId;
        this.boundLockTitle = boundLockTitle;
        this.ownerName = ownerName;
    }

    public String getId() {
        return id;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidBefore() {
        return validBefore;
    }

    public String getBoundLockPhysicalLockId() {
        return boundLockPhysicalLockId;
    }

    public String getBoundLockTitle() {
        return boundLockTitle;
    }

    public String getOwnerName() {
        return ownerName;
    }
}
