package com.elberen.blazect.api.models;

import lombok.Data;

/** The envelope of an API answer: the API version, the result, or the error. */
@Data
public class Response<T> {
    private int apiVersion;
    private T result;
    private String error;

    public static <T> Response<T> createV1ErrorResponse(String error) {
        Response<T> response = new Response<>();
        response.setApiVersion(1);
        response.setError(error);
        return response;
    }
}
