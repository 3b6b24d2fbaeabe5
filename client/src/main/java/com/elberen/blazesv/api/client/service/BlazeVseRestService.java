/*
 * Lists, reads, updates and heartbeats the bridge instances of a workspace. Each method builds its
 * URL from a template with the ids formatted without grouping separators, then delegates to
 * RestApiClient with the caller's headers. The update is a PATCH that returns the changed
 * instance. The heartbeat is also a PATCH, to a /heartbeat sub-path, and returns nothing.
 */
package com.elberen.blazesv.api.client.service;

import com.elberen.blazesv.api.client.RestApiClient;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.entity.api.dto.smock.BlazeVseDto;
import com.elberen.blazesv.entity.api.dto.smock.BlazeVseHeartbeatDto;
import com.elberen.blazesv.entity.api.dto.smock.BlazeVseUpdateDto;
import com.fasterxml.jackson.core.type.TypeReference;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

public class BlazeVseRestService {

	public static final String ALL_BLAZE_VSES_ROOT = "/api/v1/workspaces/{0,number,#}/blazevses";
	public static final String SINGLE_BLAZE_VSE_ROOT = "/api/v1/workspaces/{0,number,#}/blazevses/{1,number,#}";
	public static final String SINGLE_BLAZE_VSE_HEARTBEAT_ROOT =
			"/api/v1/workspaces/{0,number,#}/blazevses/{1,number,#}/heartbeat";

	private final RestApiClient client;

	public BlazeVseRestService(RestApiClient client) {
		this.client = client;
	}

	public Response<List<BlazeVseDto>> getAllBlazeVses(long workspaceId, Map<String, String> headers) {
		return client.get(
				MessageFormat.format(ALL_BLAZE_VSES_ROOT, workspaceId),
				new TypeReference<Response<List<BlazeVseDto>>>() {},
				headers);
	}

	public Response<BlazeVseDto> getBlazeVse(
			long workspaceId, long svBridgeId, Map<String, String> headers) {
		// The id is named svBridgeId here, but it fills the same {1} slot as blazeVseId in the
		// other methods.
		String url = MessageFormat.format(SINGLE_BLAZE_VSE_ROOT, workspaceId, svBridgeId);
		return client.get(url, new TypeReference<Response<BlazeVseDto>>() {}, headers);
	}

	public Response<BlazeVseDto> updateBlazeVse(
			long workspaceId,
			long blazeVseId,
			BlazeVseUpdateDto blazeVseUpdateDto,
			Map<String, String> headers) {
		String url = MessageFormat.format(SINGLE_BLAZE_VSE_ROOT, workspaceId, blazeVseId);
		return client.patch(
				url, new TypeReference<Response<BlazeVseDto>>() {}, blazeVseUpdateDto, headers);
	}

	public void sendBlazeVseHeartbeat(
			long workspaceId,
			long blazeVseId,
			BlazeVseHeartbeatDto blazeVseHeartbeatDto,
			Map<String, String> headers) {
		String url = MessageFormat.format(SINGLE_BLAZE_VSE_HEARTBEAT_ROOT, workspaceId, blazeVseId);
		// A null type reference is passed, and whatever the call returns is discarded.
		client.patch(url, null, blazeVseHeartbeatDto, headers);
	}
}
