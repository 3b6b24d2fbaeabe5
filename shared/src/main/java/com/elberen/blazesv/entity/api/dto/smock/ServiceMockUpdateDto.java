/*
 * Lombok data holder for a name, a description and a list of transaction ids.
 */
package com.elberen.blazesv.entity.api.dto.smock;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceMockUpdateDto {
    private String name;
    private String description;
    private List<Long> transactions;
}
