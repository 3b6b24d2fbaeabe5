package com.elberen.blazesv.entity.api.dto.dsl;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One transaction in the generic DSL: a request matcher and the response it answers with.
 * Equality is by value, so converters can drop duplicates through sets.
 */
@Data
@NoArgsConstructor
public class GenericDsl {
    private RequestDsl requestDsl;
    private ResponseDsl responseDsl;
    private String nativeId;
    private long priority;

    public GenericDsl(RequestDsl requestDsl, ResponseDsl responseDsl) {
        this.requestDsl = requestDsl;
        this.responseDsl = responseDsl;
    }
}
