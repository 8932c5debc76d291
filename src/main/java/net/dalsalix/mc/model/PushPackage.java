package net.dalsalix.mc.model;

import java.util.ArrayList;

/**
 * Data the backend hands the device to deliver to a lock the next time it is reached.
 */
public class PushPackage {

    private String id;
    private String physicalLockId;
    private byte[] data;

    public PushPackage(String id, String physicalLockId, byte[] data) {
        this.id = id;
        this.physicalLockId = physicalLockId;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getPhysicalLockId() {
        return physicalLockId;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The stored form: one list per store entry.
     */
    public static class List extends ArrayList<PushPackage> {
    }
}
