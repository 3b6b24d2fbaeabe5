/*
 * Lombok data holder for an uploaded asset's folder id, file id and download link.
 */
package com.elberen.blazesv.entity.api.dto.lordavo.folders;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BzmUploadedAsset {
    private String folderId;
    private String fileId;
    private String downloadLink;
}
