/*
 * Reads and updates a tracking record by its string id, using GET and PATCH on the same
 * /api/v1/trackings path. The id fills a plain {0} slot, so it is inserted as given, without
 * number formatting or encoding.
 */
package com.elberen.blazesv.api.client.service;

import com.elberen.blazesv.api.client.RestApiClient;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.entity.api.dto.tracking.TrackingDto;
import com.fasterxml.jackson.core.type.TypeReference;

import java.text.MessageFormat;
import java.util.Map;

public class TrackingRestService {

    public static final String TRACKING_ROOT = "/api/v1/trackings/{0}";

    private final RestApiClient client;

    public TrackingRestService(RestApiClient client) {
        this.client = client;
    }

    /**
     * Sends the tracking DTO as the PATCH body and returns the record decoded from the reply.
     */
    public Response<TrackingDto> updateTracking(String trackingId,
                                                TrackingDto tracking,
                                                Map<String, String> headers) {
        return client.patch(
                MessageFormat.format(TRACKING_ROOT, trackingId),
                new TypeReference<Response<TrackingDto>>() {}, tracking, headers);
    }

    public Response<TrackingDto> getTracking(String trackingId,
                                             Map<String, String> headers) {
        return client.get(
                MessageFormat.format(TRACKING_ROOT, trackingId),
                new TypeReference<Response<TrackingDto>>() {}, headers);
    }
}
