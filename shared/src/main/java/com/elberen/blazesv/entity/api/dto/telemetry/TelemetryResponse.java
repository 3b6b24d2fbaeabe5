/*
 * Lombok data holder that wraps a single message string.
 */
package com.elberen.blazesv.entity.api.dto.telemetry;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TelemetryResponse {
    private String message;
}
