/*
 * Lombok data holder for a port, an endpoint and a preference flag; boxed types let each one stay
 * null.
 */
package com.elberen.blazesv.entity.api.dto.smock;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceMockSettingsDto {
    private Integer port;
    private String endpoint;
    private Boolean noMatchingRequestPreference;
}
