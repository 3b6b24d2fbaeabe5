package com.elberen.blazesv.api.client.exception;

import lombok.Getter;

/** A failed API call: the message, the HTTP status code (0 when there was none) and the result the server sent. */
@Getter
public class BlazeSvApiClientException extends RuntimeException {

    private final int statusCode;
    private final transient Object result;

    public BlazeSvApiClientException(String message) {
        this(message, 0);
    }

    public BlazeSvApiClientException(String message, int statusCode) {
        this(message, statusCode, (Object) null);
    }

    public BlazeSvApiClientException(String message, int statusCode, Object result) {
        super(message);
        this.statusCode = statusCode;
        this.result = result;
    }

    /** A call answered with an unexpected status: names the path, the status code and the reason phrase. */
    public BlazeSvApiClientException(String path, int statusCode, String reasonPhrase) {
        this(String.format("Call to %s failed with status %d %s", path, statusCode, reasonPhrase), statusCode, (Object) null);
    }

    public BlazeSvApiClientException(Throwable cause) {
        super(cause);
        this.statusCode = 0;
        this.result = null;
    }
}
