package com.zallevo.mobile.model;

/**
 * The kind of lock a key grant is for.
 */
public class LockType {

    private final String id;

    public LockType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
