/*
 * Lombok data holder for a workspace id and name, listed under BlazeUserDetailsDto.User.
 */
package com.elberen.blazesv.entity.api.dto.user;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LordaVoWorkspaceDto {
    private Long id;
    private String name;
}
