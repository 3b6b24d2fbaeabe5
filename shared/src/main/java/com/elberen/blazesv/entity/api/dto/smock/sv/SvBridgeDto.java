/*
 * Lombok data holder for a bridge's id, name and status, plus its list of MarServiceMockDto
 * deployments.
 */
package com.elberen.blazesv.entity.api.dto.smock.sv;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SvBridgeDto {
    private Long id;
    private String name;
    private String status;
    private List<MarServiceMockDto> deployments;
}
