/*
 * Lombok data holder that wraps a list of SharedFolder entries under the folders field.
 */
package com.lordavo.api.v4.response.folders;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ListSharedFoldersResult {
    private List<SharedFolder> folders;
}
