package com.elberen.blazesv.entity.api.dto.telemetry;

import java.time.OffsetDateTime;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import lombok.Builder;
import lombok.Data;

/** One usage event sent to the telemetry service. */
@Data
@Builder
public class TelemetryDto {
    private String type;
    private String writeKey;
    private String event;
    /** Written as ISO-8601 text, so no date-time module is needed. */
    @JsonSerialize(using = ToStringSerializer.class)
    private OffsetDateTime sentAt;
    private String originalTimestamp;
    private String timestamp;
    private TelemetryProperties properties;
}
