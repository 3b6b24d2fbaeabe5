package com.elberen.blazesv.api.client.service;

import com.elberen.blazesv.api.client.RestApiClient;
import com.elberen.blazesv.api.client.model.StatusResponse;
import com.elberen.blazesv.entity.api.dto.tracking.TrackingDto;
import com.fasterxml.jackson.core.type.TypeReference;

import java.text.MessageFormat;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Posts a dependency description to a workspace's service-mock configure endpoint. The optional
 * masterId decides which URL template is used. The reply is parsed as StatusResponse, whose
 * getStatusCode returns 400 for a code that HttpStatus.valueOf rejects, such as an unparsed 0.
 */
public class ServiceMockConfigureRestService {

	public static final String CONFIGURE_DEPENDENCIES_SERVICE_MOCK_ROOT =
			"/api/v1/workspaces/{0,number,#}/service-mocks/configure";
	public static final String CONFIGURE_DEPENDENCIES_SERVICE_MOCK_ROOT_WITH_MASTER_ID =
			"/api/v1/workspaces/{0,number,#}/service-mocks/configure?masterId={1,number,#}";

	private final RestApiClient client;

	public ServiceMockConfigureRestService(RestApiClient client) {
		this.client = client;
	}

	/**
	 * Requests configureDependencies to the service mock rest api.
	 *
	 * @param masterId - Optional
	 */
	@Nonnull
	public StatusResponse<TrackingDto> configureDependencies(
			long workspaceId, Long masterId, String dependencies, Map<String, String> headers) {

		String url;
		// With masterId 7 the URL ends in "configure?masterId=7". With null, no query is added.
		if (masterId != null) {
			url = MessageFormat.format(
					CONFIGURE_DEPENDENCIES_SERVICE_MOCK_ROOT_WITH_MASTER_ID,
					workspaceId,
					masterId);
		} else {
			url = MessageFormat.format(CONFIGURE_DEPENDENCIES_SERVICE_MOCK_ROOT, workspaceId);
		}
		// The dependencies string is sent as the request body as is.
		return client.post(
				url, new TypeReference<StatusResponse<TrackingDto>>() {}, dependencies, headers);
	}
}
