/*
 * Holder built with the Lombok builder for five boxed Long usage counters; any counter left off
 * the builder stays null.
 */
package com.elberen.blazesv.entity.api.dto.telemetry;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TelemetryInfo {
    private Long cumulativeTransactionUsage;
    private Long dailyMaxConcurrentServiceMocks;
    private Long dailyTransactionsCount;
    private Long vuConcurrentServiceMocks;
    private Long vuTransactions;
}
