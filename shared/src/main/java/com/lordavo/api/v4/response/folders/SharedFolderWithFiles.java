/*
 * Lombok data holder for a folder's string id and name, with its list of SharedFile entries.
 */
package com.lordavo.api.v4.response.folders;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SharedFolderWithFiles {
    private String id;
    private String name;
    private List<SharedFile> files;
}
