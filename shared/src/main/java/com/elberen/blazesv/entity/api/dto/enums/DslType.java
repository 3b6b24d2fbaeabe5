/*
 * A plain enum of eleven DSL type names; the constants carry no fields or behaviour.
 */
package com.elberen.blazesv.entity.api.dto.enums;

public enum DslType {
    CODESV_DSL,
    WIREMOCK_DSL,
    GENERIC_DSL,
    MOCKLAB_DSL,
    HAR_DSL,
    INSPECTION_DATA,
    TAURUS_RECORDING,
    SWAGGER2_DSL,
    SWAGGER3_DSL,
    RR_PAIR,
    WSDL
}
