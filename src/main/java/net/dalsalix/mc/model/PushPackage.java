package net.dalsalix.mc.model;

import java.util.ArrayList;

/**
 * Data the backend hands the device to deliver to a lock the next time it is reached.
 */
public class PushPackage {

    private String id;
    private String physicalLockId;
    private byte[] data;

    /**
     * The stored form: one list per store entry.
     */
    public static class List extends ArrayList<PushPackage> {
    }
}
