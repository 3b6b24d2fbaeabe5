/*
 * An asset: its id, name, type, owning service id, tags as one string, and description.
 */
package com.elberen.blazesv.entity.api.dto.asset;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AssetDto {
    private Long id;
    private String name;
    private String type;
    private Long serviceId;
    private String tags;
    private String description;
}
