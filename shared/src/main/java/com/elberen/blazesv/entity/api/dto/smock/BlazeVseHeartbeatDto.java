/*
 * Lombok data holder for a status and a timestamp, both kept as plain strings.
 */
package com.elberen.blazesv.entity.api.dto.smock;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BlazeVseHeartbeatDto {
    private String status;
    private String timestamp;
}
