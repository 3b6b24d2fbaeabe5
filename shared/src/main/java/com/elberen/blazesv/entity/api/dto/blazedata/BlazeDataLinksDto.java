/*
 * A link between two entities, given by parent and child ids and types, all held as strings.
 */
package com.elberen.blazesv.entity.api.dto.blazedata;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BlazeDataLinksDto {
    private String id;
    private String parentId;
    private String childId;
    private String parentType;
    private String childType;
}
