package com.mivaro.cloud.push.pushservice.jsonmsgprotocol;

/**
 * Thrown when a wire message can't be encoded or decoded; unchecked, so callers may let it pass.
 */
public class ProtocolException extends RuntimeException {

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(Throwable cause) {
        super(cause);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
