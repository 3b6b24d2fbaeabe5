package com.elberen.blazect.metrics.criteria;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Asks for the values a dimension takes in the series of one metric. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DimensionCriteria {
    private String metricName;
    private String dimensionName;
}
