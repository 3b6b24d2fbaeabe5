package com.elberen.blazesv.entity.api.dto.dsl;

import java.util.List;

import lombok.Data;

/** The result of a DSL content validation. */
@Data
public class DslContentValidationDto {
    private boolean valid;
    private List<String> errors;
}
