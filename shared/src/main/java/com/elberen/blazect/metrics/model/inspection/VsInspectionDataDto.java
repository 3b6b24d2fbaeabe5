package com.elberen.blazect.metrics.model.inspection;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The transactions a mock service recorded for inspection. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VsInspectionDataDto {
    private List<RequestDataDto> requests;
}
