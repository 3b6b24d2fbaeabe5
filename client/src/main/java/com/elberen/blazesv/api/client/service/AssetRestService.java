/*
 * Wraps the asset endpoints of the REST API. Each method fills a path template with MessageFormat
 * and sends it through the shared RestApiClient, which parses the reply into a Response wrapper.
 * The {n,number,#} pattern prints ids without grouping, so 12345 becomes "12345", not "12,345".
 * Downloading an asset takes two requests: one fetches a link, the other streams that link to
 * disk. Upload and deploy both reject a null MAR file before building the URL, and both append an
 * optional comma-joined tags parameter.
 */
package com.elberen.blazesv.api.client.service;

import com.elberen.blazesv.api.client.RestApiClient;
import com.elberen.blazesv.api.client.exception.BlazeSvApiClientException;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.api.client.utils.StringUtils;
import com.elberen.blazesv.entity.api.dto.asset.AssetDto;
import com.elberen.blazesv.entity.api.dto.smock.sv.MarDto;
import com.elberen.blazesv.entity.api.dto.tracking.TrackingDto;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AssetRestService {

	public static final String ASSET_DOWNLOAD_ROOT = "/api/v1/workspaces/{0,number,#}/assets/{1,number,#}/download";
	public static final String ASSET_UPLOAD_ROOT = "/api/v1/workspaces/{0,number,#}/assets?serviceId={1,number,#}&type=MAR";
	/**
	 * harborId, shipId and mockName are inserted URL-encoded, and a null argument appears as "null".
	 */
	public static final String ASSET_DEPLOY_ROOT =
			"/api/v1/workspaces/{0,number,#}/assets/deploy?serviceId={1,number,#}&type=MAR&harborId={2}&shipId={3}&mockName={4}";
	public static final String SINGLE_ASSET_ROOT = "/api/v1/workspaces/{0,number,#}/assets/{1,number,#}";

	private final RestApiClient client;

	public AssetRestService(RestApiClient client) {
		this.client = client;
	}

	public Response<String> getAssetDownloadLink(
			long workspaceId, long assetId, Map<String, String> headers) {

		return client.get(
				MessageFormat.format(ASSET_DOWNLOAD_ROOT, workspaceId, assetId),
				new TypeReference<Response<String>>() {},
				headers);
	}

	public Response<AssetDto> updateAsset(
			long workspaceId, long assetId, MarDto marDto, Map<String, String> headers) {
		String url = MessageFormat.format(SINGLE_ASSET_ROOT, workspaceId, assetId);
		return client.put(url, new TypeReference<Response<AssetDto>>() {}, marDto, headers);
	}

	public Response<AssetDto> getAsset(long workspaceId, long assetId, Map<String, String> headers) {
		String url = MessageFormat.format(SINGLE_ASSET_ROOT, workspaceId, assetId);
		return client.get(url, new TypeReference<Response<AssetDto>>() {}, headers);
	}

	public void downloadAsset(long workspaceId, long assetId, String destinationPath, Map<String, String> headers) {
		// The link returned by the first request becomes the URL of the file fetch, and the same
		// headers go with both requests.
		String url = getAssetDownloadLink(workspaceId, assetId, headers).getResult();
		client.downloadFile(url, destinationPath, headers);
	}

	public Response<TrackingDto> uploadMarAsset(
			long workspaceId, long serviceId, File marFile, Set<String> tags, Map<String, String> headers) {

		validate(marFile);

		String url = MessageFormat.format(ASSET_UPLOAD_ROOT, workspaceId, serviceId);
		// With null tags the tags parameter is left out. Otherwise the sanitized tags are joined
		// with commas, so {a, b} becomes "&tags=a,b".
		if (tags != null) {
			url = url + "&tags=" + String.join(",", StringUtils.sanitizeTags(tags));
		}

		return client.postBinaryFile(
				url, new TypeReference<Response<TrackingDto>>() {}, marFile, headers);
	}

	private void validate(File marFile) {
		if (marFile == null) {
			throw new BlazeSvApiClientException("File cannot be null.");
		}
	}

	public Response<TrackingDto> deployMarAsset(
			long workspaceId,
			long serviceId,
			String tags,
			String harborId,
			String shipId,
			String mockName,
			File marFile) {

		validate(marFile);
		String url = MessageFormat.format(ASSET_DEPLOY_ROOT, workspaceId, serviceId,
				ServiceMockRestService.encodeQueryValue(harborId), ServiceMockRestService.encodeQueryValue(shipId),
				ServiceMockRestService.encodeQueryValue(mockName));

		if (tags != null) {
			// The comma-separated string goes into a set, so "x,y,x" yields {x, y}. A HashSet does
			// not keep the caller's order.
			String[] tagList = tags.split(",");
			Set<String> tagSet = new HashSet<>();
			Collections.addAll(tagSet, tagList);

			url = url + "&tags=" + String.join(",", StringUtils.sanitizeTags(tagSet));
		}

		// Deploy is a PUT and passes no header map, while upload is a POST with headers.
		return client.putBinaryFile(
				url, new TypeReference<Response<TrackingDto>>() {}, marFile);
	}
}
