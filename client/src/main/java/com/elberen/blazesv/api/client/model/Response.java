package com.elberen.blazesv.api.client.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** The envelope of an API answer as the client reads it: the API version, the result, or the error. */
@Data
@EqualsAndHashCode(callSuper = true)
public class Response<T> extends com.elberen.blazect.api.models.Response<T> {
}
