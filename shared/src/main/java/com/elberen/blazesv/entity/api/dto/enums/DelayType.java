/*
 * The four kinds of delay that the type field of ResponseDelay selects.
 */
package com.elberen.blazesv.entity.api.dto.enums;

public enum DelayType {
    FIXED,
    CHUNKED,
    UNIFORM,
    LOGNORMAL
}
