/*
 * Lombok data holder for a folder's string id, its name and its workspace id.
 */
package com.lordavo.api.v4.response.folders;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SharedFolder {
    private String id;
    private String name;
    private Long workspaceId;
}
