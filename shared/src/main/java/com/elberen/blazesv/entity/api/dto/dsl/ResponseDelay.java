package com.elberen.blazesv.entity.api.dto.dsl;

import com.elberen.blazesv.entity.api.dto.enums.DelayType;

import lombok.Data;

/** A response delay: fixed or chunked (duration in milliseconds), uniform (lower, upper) or log-normal (median, sigma). */
@Data
public class ResponseDelay {
    private DelayType type;
    private Integer duration;
    private boolean dribbled;
    private int chunks;
    private int lower;
    private int upper;
    private double median;
    private double sigma;
}
