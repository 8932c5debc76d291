package net.dalsalix.mc.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user signed in on this device. Stored under its mobile id, which the stored JSON names
 * "id"; keys are kept per mobile id and grants per user id.
 */
public class InternalUser {

    @SerializedName("id")
    private String mobileId;

    @SerializedName("userId")
    private String id;

    private String identifier;

    public InternalUser(String mobileId, String id, String identifier) {
        this.mobileId = mobileId;
        this.id = id;
        this.identifier = identifier;
    }

    public String getMobileId() {
        return mobileId;
    }

    public String getId() {
        return id;
    }
}
