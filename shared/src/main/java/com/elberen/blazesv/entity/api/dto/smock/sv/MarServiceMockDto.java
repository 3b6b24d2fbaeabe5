/*
 * Lombok data holder for a service mock id with its name and status.
 */
package com.elberen.blazesv.entity.api.dto.smock.sv;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MarServiceMockDto {
    private Long serviceMockId;
    private String name;
    private String status;
}
