package com.zallevo.mobile.model;

/**
 * An error as the SDK and the backend describe it: a code such as "PermissionDenied" and a
 * readable message.
 */
public class TkErrorDescriptor {

    private String errorCode;
    private String message;

    public TkErrorDescriptor(String errorCode, String message, Object details) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
