/*
 * Lombok data holder for a name, a description and tags kept as one string.
 */
package com.elberen.blazesv.entity.api.dto.smock.sv;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MarDto {
    private String name;
    private String description;
    private String tags;
}
