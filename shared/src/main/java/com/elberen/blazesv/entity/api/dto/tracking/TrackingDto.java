/*
 * Lombok data holder for a tracking id, a status, an operation name, a resource id and a message.
 */
package com.elberen.blazesv.entity.api.dto.tracking;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrackingDto {
    private String id;
    private String status;
    private String operation;
    private Long resourceId;
    private String message;
}
