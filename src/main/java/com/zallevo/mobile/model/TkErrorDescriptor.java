package com.zallevo.mobile.model;

/**
 * An error as the SDK and the backend describe it: a code such as "PermissionDenied", a
 * readable message and optional details.
 */
public class TkErrorDescriptor {

    private String errorCode;
    private String message;
    private Object details;

    public TkErrorDescriptor(String errorCode, String message, Object details) {
        this.errorCode = errorCode;
        this.message = message;
        this.details = details;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
