/*
 * Sends a service mock's transaction events to its log endpoint with a PUT, returning the server's
 * Boolean result in a Response.
 */
package com.elberen.blazesv.api.client.service;

import com.elberen.blazesv.api.client.RestApiClient;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.entity.api.dto.smock.TransactionEvent;
import com.fasterxml.jackson.core.type.TypeReference;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

public class ServiceMockLogRestService {

	public static final String PUT_LOG = "/api/v1/workspaces/{0,number,#}/service-mocks/{1,number,#}/log";

	private final RestApiClient client;

	public ServiceMockLogRestService(RestApiClient client) {
		this.client = client;
	}

	/**
	 * Updates logs to the service mock rest api.
	 */
	public Response<Boolean> updateLogs(
			long workspaceId,
			long serviceMockId,
			List<TransactionEvent> logs,
			Map<String, String> headers) {

		// The whole list of events goes in one PUT body to the path built from workspace and
		// service-mock ids.
		return client.put(
				MessageFormat.format(PUT_LOG, workspaceId, serviceMockId),
				new TypeReference<Response<Boolean>>() {},
				logs,
				headers);
	}
}
