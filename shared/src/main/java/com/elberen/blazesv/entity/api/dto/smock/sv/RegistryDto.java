/*
 * Lombok data holder for a registry name, a URL and the id of a credential.
 */
package com.elberen.blazesv.entity.api.dto.smock.sv;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RegistryDto {
    private String name;
    private String url;
    private String credentialId;
}
