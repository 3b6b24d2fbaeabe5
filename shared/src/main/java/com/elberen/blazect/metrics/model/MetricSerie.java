package com.elberen.blazect.metrics.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The values of one metric for one combination of dimension values. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricSerie {
    private String name;
    private Map<String, String> dimensions;
    private List<Double> values;
}
