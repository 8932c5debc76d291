package com.zallevo.mobile.model;

/**
 * The owner of a lock, who issued a grant.
 */
public class Owner {

    private final String name;

    public Owner(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
