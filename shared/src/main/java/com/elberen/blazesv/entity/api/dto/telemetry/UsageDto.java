/*
 * Its last five Long fields repeat the counters of TelemetryInfo by name, and value has the same
 * type as TelemetryProperties.monthlyUsage. With @Builder and both constructors it can be built
 * either way, and boxed fields left unset are null.
 */
package com.elberen.blazesv.entity.api.dto.telemetry;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The usage of one instance over a period, as reported to telemetry. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UsageDto {
    private String timestamp;
    private String timestampFormatted;
    private String instanceId;
    private Boolean plaEnabled;
    private String chargeBackId;
    private Long value;
    private String domainName;
    private String siteId;
    private Long cumulativeTransactionUsage;
    private Long dailyMaxConcurrentServiceMocks;
    private Long dailyTransactionsCount;
    private Long vuConcurrentServiceMocks;
    private Long vuTransactions;
}
