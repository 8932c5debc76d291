/*
 * Immutable per-user part of a lock command's outcome: the constructor sets all four fields once
 * and the getters return them unchanged. responseData is typed Object, so a reader has to cast it,
 * as the example does with the command-level response to byte[].
 */
package com.briritra.tapkeywrapperlib;

/**
 * The part of a lock command's outcome that concerns one user: code 0 means Ok.
 */
public class UserCommandResult {

    private final int userCommandResultCode;
    private final Object responseData;
    private final String tagId;
    private final String userId;

    public UserCommandResult(int userCommandResultCode, Object responseData, String tagId, String userId) {
        this.userCommandResultCode = userCommandResultCode;
        this.responseData = responseData;
        this.tagId = tagId;
        this.userId = userId;
    }

    public int getUserCommandResultCode() {
        return userCommandResultCode;
    }

    public Object getResponseData() {
        return responseData;
    }

    public String getTagId() {
        return tagId;
    }

    public String getUserId() {
        return userId;
    }
}
