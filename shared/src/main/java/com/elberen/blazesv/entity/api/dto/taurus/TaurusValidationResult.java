/*
 * Lombok data holder for a validity flag and the list of error messages that goes with it.
 */
package com.elberen.blazesv.entity.api.dto.taurus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaurusValidationResult {
    private boolean valid;
    private List<String> errors;
}
