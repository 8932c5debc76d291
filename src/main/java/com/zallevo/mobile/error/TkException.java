package com.zallevo.mobile.error;

import com.zallevo.mobile.model.TkErrorDescriptor;

/**
 * An SDK error carrying its error descriptor.
 */
public class TkException extends RuntimeException {

    private final TkErrorDescriptor errorDescriptor;

    public TkException(TkErrorDescriptor errorDescriptor) {
        super(errorDescriptor.getErrorCode() + (errorDescriptor.getMessage() == null ? "" : ": " + errorDescriptor.getMessage()));
        this.errorDescriptor = errorDescriptor;
    }

    public TkErrorDescriptor getErrorDescriptor() {
        return errorDescriptor;
    }
}
