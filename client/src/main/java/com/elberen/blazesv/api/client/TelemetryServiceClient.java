/*
 * Reports monthly usage figures to the telemetry service, one event per call. Each of the three
 * public methods takes a UsageDto and wraps it in a TelemetryDto with the same fixed envelope:
 * type, event name, send time, timestamps and write key. Each posts it to the same path through
 * one shared TelemetryRestApiClient. The methods differ only in the description, SKU code and SKU
 * description they set, and in which extra counters go into additionalInfo.
 */
package com.elberen.blazesv.api.client;

import com.elberen.blazesv.api.client.config.TelemetryClientConfig;
import com.elberen.blazesv.entity.api.dto.telemetry.TelemetryDto;
import com.elberen.blazesv.entity.api.dto.telemetry.TelemetryInfo;
import com.elberen.blazesv.entity.api.dto.telemetry.TelemetryProperties;
import com.elberen.blazesv.entity.api.dto.telemetry.UsageDto;

import java.time.OffsetDateTime;

public class TelemetryServiceClient {

    /**
     * Path passed to every post; all three kinds of usage share it and are told apart by the SKU
     * fields.
     */
    private static final String TELEMETRY_ROOT = "/loaddata";
    private static final String MOCK_SERVICES_DESCRIPTION = "Mock Services";
    private static final String BLAZEVSE_DESCRIPTION = "BlazeVSE";
    /**
     * The SKU codes and descriptions below are sent as they stand and are what separates
     * functional, performance and mock-service events.
     */
    private static final String FUNCTIONAL_TRANSACTION_USE_SKU = "SVFNTR990";
    private static final String FUNCTIONAL_TRANSACTION_USE_SKU_DESC = "CA Service Virtualization Functional Transactions";
    private static final String BLAZEVSE_CONCURRENT_PERFORMANCE_SKU = "LSSVPF990";
    private static final String BLAZEVSE_CONCURRENT_PERFORMANCE_SKU_DESC = "CA Service Virtualization for Performance";
    private static final String TRANSACTIONAL_MOCK_SERVICES_USAGE_SKU = "BZMENT990";
    private static final String TRANSACTIONAL_MOCK_SERVICES_USAGE_SKU_DESC = "CA LordaVo Enterprise License";
    private static final String TELEMETRY_TYPE = "track";
    private static final String TELEMETRY_EVENT_TYPE = "monthly_usage";
    /**
     * A fixed string, not read from the build, sent as productVersion in every event.
     */
    private static final String TELEMETRY_PRODUCT_VERSION = "1.0.0";

    /**
     * Built once in the constructor; its config field also supplies the write key for each event,
     * read directly because both classes share a package.
     */
    private final TelemetryRestApiClient client;

    /**
     * A null config or host URL makes the TelemetryRestApiClient constructor throw with status
     * 400, so no instance is created.
     */
    public TelemetryServiceClient(TelemetryClientConfig config) {
        client = new TelemetryRestApiClient(config);
    }

    /**
     * Adds cumulativeTransactionUsage as the only additional info. sentAt is the moment of
     * sending, while originalTimestamp and timestamp both carry the usage's own timestamp and
     * dateCollected carries its formatted form, so a month reported late keeps its collection
     * time.
     */
    public void sendBlazevseFunctionalUsage(UsageDto usage) {
        client.post(TELEMETRY_ROOT, null, TelemetryDto.builder().type(TELEMETRY_TYPE)
                .writeKey(client.config.getWriteKey())
                .event(TELEMETRY_EVENT_TYPE)
                .sentAt(OffsetDateTime.now())
                .originalTimestamp(usage.getTimestamp())
                .timestamp(usage.getTimestamp())
                .properties(TelemetryProperties.builder()
                        .description(BLAZEVSE_DESCRIPTION)
                        .skuDescription(FUNCTIONAL_TRANSACTION_USE_SKU_DESC)
                        .productSku(FUNCTIONAL_TRANSACTION_USE_SKU)
                        .instanceId(usage.getInstanceId())
                        .plaEnabled(usage.getPlaEnabled())
                        .productVersion(TELEMETRY_PRODUCT_VERSION)
                        .dateCollected(usage.getTimestampFormatted())
                        .chargebackId(usage.getChargeBackId())
                        .monthlyUsage(usage.getValue())
                        .domainName(usage.getDomainName())
                        .siteId(usage.getSiteId())
                        .additionalInfo(TelemetryInfo.builder()
                                .cumulativeTransactionUsage(usage.getCumulativeTransactionUsage())
                                .build())
                        .build())
                .build());
    }

    /**
     * Same envelope and properties as the functional report, but with the performance SKU and no
     * additionalInfo at all.
     */
    public void sendBlazevsePerformanceUsage(UsageDto usage) {
        client.post(TELEMETRY_ROOT, null, TelemetryDto.builder()
                .type(TELEMETRY_TYPE)
                .event(TELEMETRY_EVENT_TYPE)
                .sentAt(OffsetDateTime.now())
                .originalTimestamp(usage.getTimestamp())
                .timestamp(usage.getTimestamp())
                .writeKey(client.config.getWriteKey())
                .properties(TelemetryProperties.builder()
                        .description(BLAZEVSE_DESCRIPTION)
                        .skuDescription(BLAZEVSE_CONCURRENT_PERFORMANCE_SKU_DESC)
                        .productSku(BLAZEVSE_CONCURRENT_PERFORMANCE_SKU)
                        .instanceId(usage.getInstanceId())
                        .plaEnabled(usage.getPlaEnabled())
                        .productVersion(TELEMETRY_PRODUCT_VERSION)
                        .dateCollected(usage.getTimestampFormatted())
                        .chargebackId(usage.getChargeBackId())
                        .monthlyUsage(usage.getValue())
                        .domainName(usage.getDomainName())
                        .siteId(usage.getSiteId())
                        .build())
                .build());
    }

    /**
     * Uses the mock-services description and SKU, and its additionalInfo carries four counters
     * copied unchanged from the usage: dailyMaxConcurrentServiceMocks, dailyTransactionsCount,
     * vuConcurrentServiceMocks and vuTransactions.
     */
    public void sendTransactionalMockServicesUsage(UsageDto usage) {
        client.post(TELEMETRY_ROOT, null, TelemetryDto.builder()
                .type(TELEMETRY_TYPE)
                .event(TELEMETRY_EVENT_TYPE)
                .sentAt(OffsetDateTime.now())
                .originalTimestamp(usage.getTimestamp())
                .timestamp(usage.getTimestamp())
                .writeKey(client.config.getWriteKey())
                .properties(TelemetryProperties.builder()
                        .description(MOCK_SERVICES_DESCRIPTION)
                        .skuDescription(TRANSACTIONAL_MOCK_SERVICES_USAGE_SKU_DESC)
                        .productSku(TRANSACTIONAL_MOCK_SERVICES_USAGE_SKU)
                        .instanceId(usage.getInstanceId())
                        .plaEnabled(usage.getPlaEnabled())
                        .productVersion(TELEMETRY_PRODUCT_VERSION)
                        .dateCollected(usage.getTimestampFormatted())
                        .chargebackId(usage.getChargeBackId())
                        .monthlyUsage(usage.getValue())
                        .domainName(usage.getDomainName())
                        .siteId(usage.getSiteId())
                        .additionalInfo(TelemetryInfo.builder()
                                .dailyMaxConcurrentServiceMocks(usage.getDailyMaxConcurrentServiceMocks())
                                .dailyTransactionsCount(usage.getDailyTransactionsCount())
                                .vuConcurrentServiceMocks(usage.getVuConcurrentServiceMocks())
                                .vuTransactions(usage.getVuTransactions())
                                .build())
                        .build())
                .build());
    }

}
