/*
 * Sends inspection data and metric series to the /data API and queries report dimensions from the
 * /reports API. Each request is a POST with a JSON body. The send methods pass no headers, except
 * the sendMetricsData overload that takes explicit credentials. The dimensions query carries the
 * caller's headers and a paging query string built from skip and limit.
 */
package com.elberen.blazesv.api.client.service;

import com.lordavo.api.v4.LordaVoCredentials;
import com.elberen.blazect.metrics.criteria.DimensionCriteria;
import com.elberen.blazect.metrics.criteria.MetricCriteria;
import com.elberen.blazect.metrics.model.MetricSerie;
import com.elberen.blazect.metrics.model.inspection.VsInspectionDataDto;
import com.elberen.blazesv.api.client.RestApiClient;
import com.elberen.blazesv.api.client.model.Response;
import com.fasterxml.jackson.core.type.TypeReference;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

public class MetricsRestService {

	public static final String INSPECTION_DATA_ROOT =
			"/data/api/v1/workspaces/{0,number,#}/inspection-data/{1,number,#}";
	public static final String METRICS_DATA_ROOT = "/data/api/v1/workspaces/{0,number,#}/metrics";
	public static final String REPORTS_DIMENSIONS_ROOT = "/reports/api/v1/dimensions";

	private final RestApiClient client;

	public MetricsRestService(RestApiClient client) {
		this.client = client;
	}

	public Response<String> sendInspectionData(
			long workspaceId, long mockId, VsInspectionDataDto inspectionData) {
		// The inspection record is addressed by workspace and mock id, both formatted without
		// grouping separators.
		return client.post(
				MessageFormat.format(INSPECTION_DATA_ROOT, workspaceId, mockId),
				new TypeReference<Response<String>>() {},
				inspectionData);
	}

	public Response<String> sendMetricsData(long workspaceId, MetricSerie metricsData) {
		return client.post(
				MessageFormat.format(METRICS_DATA_ROOT, workspaceId),
				new TypeReference<Response<String>>() {},
				metricsData);
	}

	/**
	 * Same endpoint as the overload above, but sent with explicit LordaVoCredentials.
	 */
	public Response<String> sendMetricsData(long workspaceId, MetricSerie metricsData, LordaVoCredentials credentials) {
		return client.post(MessageFormat.format(METRICS_DATA_ROOT, workspaceId),
				new TypeReference<Response<String>>() {}, metricsData, credentials);
	}

	public Response<List<MetricCriteria.Dimension>> getReportDimensions(
			DimensionCriteria dimensionCriteria,
			Integer skip,
			Integer limit,
			Map<String, String> headers) {

		// The query always starts with skip, so limit can always be added with "&". For example,
		// skip=10 and limit=50 give "?skip=10&limit=50".
		StringBuilder stringBuilder = new StringBuilder();

		if (skip != null) {
			stringBuilder.append("?skip=");
			stringBuilder.append(skip);
		} else {
			// A null skip is sent as -1, so the result is "?skip=-1" even when no paging is
			// requested.
			stringBuilder.append("?skip=-1");
		}
		// A null limit leaves the parameter out entirely.
		if (limit != null) {
			stringBuilder.append("&limit=");
			stringBuilder.append(limit);
		}

		return client.post(
				REPORTS_DIMENSIONS_ROOT + stringBuilder.toString(),
				new TypeReference<Response<List<MetricCriteria.Dimension>>>() {},
				dimensionCriteria,
				headers);
	}
}
