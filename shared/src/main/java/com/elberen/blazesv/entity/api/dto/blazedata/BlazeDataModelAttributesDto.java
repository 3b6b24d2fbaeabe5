/*
 * The attributes of a data model: its id, its title and its entities kept as a Jackson JsonNode
 * tree.
 */
package com.elberen.blazesv.entity.api.dto.blazedata;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BlazeDataModelAttributesDto {
    private String id;
    private String title;
    private JsonNode entities;
}
