/*
 * Lombok data holder for a workspace id, a name, and read and write flags for a folder.
 */
package com.lordavo.api.v4.request.folders;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateSharedFolder {
    private Long workspaceId;
    private String name;
    private boolean readable;
    private boolean writable;
}
