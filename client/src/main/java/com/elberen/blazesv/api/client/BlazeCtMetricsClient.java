/*
 * Thin facade that builds its own REST client from the given config and forwards metrics,
 * inspection data and dimension queries to one MetricsRestService. Each public method delegates
 * one to one. Only sendInspectionData changes the outcome: it logs and swallows a 413 rejection,
 * while every other failure from the service reaches the caller.
 */
package com.elberen.blazesv.api.client;

import com.lordavo.api.v4.LordaVoCredentials;
import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazect.metrics.criteria.DimensionCriteria;
import com.elberen.blazect.metrics.criteria.MetricCriteria;
import com.elberen.blazect.metrics.model.MetricSerie;
import com.elberen.blazect.metrics.model.inspection.VsInspectionDataDto;
import com.elberen.blazesv.api.client.config.BlazeSvClientConfig;
import com.elberen.blazesv.api.client.exception.BlazeSvApiClientException;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.api.client.service.MetricsRestService;

import java.util.List;
import java.util.Map;

public class BlazeCtMetricsClient {

    private static final SimpleBlazeLogger LOGGER = SimpleBlazeLoggerFactory.getLogger(BlazeCtMetricsClient.class);

    private final MetricsRestService metricsRestService;

    public BlazeCtMetricsClient(BlazeSvClientConfig config) {
        // Each instance creates its own rest client and service, so two instances built from one
        // config share neither.
        RestApiClient client = new BlazeSvRestApiClient(config);
        metricsRestService = new MetricsRestService(client);
    }

    /**
     * Sends inspection data; a request rejected as too big (413) is ignored.
     */
    public void sendInspectionData(long workspaceId, long serviceMockId, VsInspectionDataDto inspectionData) {
        try {
            metricsRestService.sendInspectionData(workspaceId, serviceMockId, inspectionData);
        } catch (BlazeSvApiClientException e) {
            // Only status 413 is tolerated. The payload is dropped and the method returns
            // normally, so the caller cannot tell the data was not stored. Any other status code
            // is rethrown unchanged.
            if (e.getStatusCode() == 413) {
                LOGGER.warn("Inspection data request was too big, ignoring it");
            } else {
                throw e;
            }
        }
    }

    public void sendMetricsData(long workspaceId, MetricSerie metricsData) {
        metricsRestService.sendMetricsData(workspaceId, metricsData);
    }

    /**
     * Same as the two-argument form, but the given credentials are forwarded with the request.
     */
    public void sendMetricsData(long workspaceId, MetricSerie metricsData, LordaVoCredentials credentials) {
        metricsRestService.sendMetricsData(workspaceId, metricsData, credentials);
    }

    /**
     * Retrieves Dimension data
     *
     * @param dimensionCriteria criteria for the request
     * @param skip              skip count
     * @param limit             limit the count
     * @param headers           request headers
     * @return dimension list
     */
    public Response<List<MetricCriteria.Dimension>> getReportDimensions(DimensionCriteria dimensionCriteria, int skip, int limit, Map<String, String> headers) {
        return metricsRestService.getReportDimensions(dimensionCriteria, skip, limit, headers);
    }

    /**
     * Retrieves Dimension data
     *
     * @param dimensionCriteria criteria for the request
     * @param headers           request headers
     * @return dimension list
     */
    public Response<List<MetricCriteria.Dimension>> getReportDimensions(DimensionCriteria dimensionCriteria, Map<String, String> headers) {
        // Unlike the paged overload, skip and limit are passed as null rather than numbers, so
        // this caller supplies no paging values.
        return metricsRestService.getReportDimensions(dimensionCriteria, null, null, headers);
    }

}
