/*
 * Built with the Lombok builder and nested in TelemetryDto.properties. additionalInfo holds the
 * TelemetryInfo counters, and any field left off the builder stays null.
 */
package com.elberen.blazesv.entity.api.dto.telemetry;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TelemetryProperties {
    private String description;
    private String skuDescription;
    private String productSku;
    private String productVersion;
    private String instanceId;
    private Boolean plaEnabled;
    private String dateCollected;
    private String chargebackId;
    private Long monthlyUsage;
    private String domainName;
    private String siteId;
    private TelemetryInfo additionalInfo;
}
