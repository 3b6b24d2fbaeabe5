package com.elberen.blazect.metrics.criteria;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Selects the series of a metric by the values of its dimensions. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricCriteria {
    private String metricName;
    private List<Dimension> dimensions;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Dimension {
        private String name;
        private String value;
    }
}
