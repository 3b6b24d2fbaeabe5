/*
 * A key and value pair, the form in which inspected request arguments and headers are listed.
 */
package com.elberen.blazect.metrics.model.inspection.ui;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InspectionViewArgument {
    private String key;
    private String value;
}
