/*
 * Lombok data holder for an import id, a bridge id, a status and a message.
 */
package com.elberen.blazesv.entity.api.dto.tracking;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VseImportTrackingDto {
    private Long importId;
    private Long bridgeId;
    private String status;
    private String message;
}
