package com.zallevo.mobile.error;

import com.zallevo.mobile.model.TkErrorDescriptor;

/**
 * An SDK error; its message is the descriptor's error code and message.
 */
public class TkException extends RuntimeException {

    public TkException(TkErrorDescriptor errorDescriptor) {
        super(errorDescriptor.getErrorCode() + (errorDescriptor.getMessage() == null ? "" : ": " + errorDescriptor.getMessage()));
    }
}
