/*
 * Enumerates the eight standard HTTP request methods, GET through TRACE.
 */
package com.elberen.blazesv.api.client.enums;

public enum RequestMethod {
    GET,
    HEAD,
    POST,
    PUT,
    PATCH,
    DELETE,
    OPTIONS,
    TRACE
}
