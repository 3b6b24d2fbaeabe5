/*
 * A location given by id, name and URL, with a credential id and a bridge id.
 */
package com.elberen.blazesv.entity.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LocationDto {
    private Long id;
    private String name;
    private String url;
    private String credentialId;
    private Long bridgeId;
}
