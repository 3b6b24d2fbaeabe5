/*
 * Lombok data holder whose single user field nests the static User class. User holds an id, an
 * email and a list of LordaVoWorkspaceDto entries.
 */
package com.elberen.blazesv.entity.api.dto.user;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The signed-in user and the workspaces it can use. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BlazeUserDetailsDto {
    private User user;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class User {
        private Long id;
        private String email;
        private List<LordaVoWorkspaceDto> workspaces;
    }
}
