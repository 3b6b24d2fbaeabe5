/*
 * Issues a DELETE for one container on a harbor, logging the URL first.
 */
package com.elberen.blazesv.api.client.service;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.api.client.RestApiClient;

import java.text.MessageFormat;

public class BzmApiRestService {

    private static final SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(BzmApiRestService.class);

    public static final String BZM_API_BASE = "/api/v4/";
    public static final String DELETE_CONTAINER = BZM_API_BASE + "harbors/{0}/containers/{1}";

    private final RestApiClient client;

    public BzmApiRestService(RestApiClient client) {
        this.client = client;
    }

    public void deleteContainer(String harborId, String containerName) {
        // Both values fill plain {0}/{1} slots, so they go into the path exactly as given, with no
        // URL-encoding.
        String url = MessageFormat.format(DELETE_CONTAINER, harborId, containerName);
        // The full URL is logged before the request, so the log shows it even if the delete fails.
        logger.info("Executing DELETE {}", url);
        client.delete(url);
    }

}
