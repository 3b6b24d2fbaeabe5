/*
 * Lombok data holder that carries only a new name and a status.
 */
package com.elberen.blazesv.entity.api.dto.smock;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BlazeVseUpdateDto {
    private String name;
    private String status;
}
