/*
 * Builds an HTTP client for the server API and wraps single calls in a retry loop. The constructor
 * checks the config, stores it with a cleaned base URL, then builds the Apache HTTP client from
 * the config's SSL, pool, timeout, proxy and retry settings. Requests sent through
 * executeAndParseResponseWithErrorRetries are retried here only on IOException, with a fixed pause
 * between tries.
 */
package com.elberen.blazesv.api.client;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.api.client.config.BlazeSvClientConfig;
import com.elberen.blazesv.api.client.exception.BlazeSvApiClientException;
import com.elberen.blazesv.api.client.utils.ApacheHttpClientUtils;
import com.elberen.blazesv.api.client.utils.BlazeSvRetryStrategy;
import com.elberen.blazesv.api.client.utils.LordavoProxySettings;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;

import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;

public class DeployerServiceRestApiClient extends RestApiClient {

    private static final SimpleBlazeLogger LOGGER = SimpleBlazeLoggerFactory.getLogger(DeployerServiceRestApiClient.class);

    /**
     * Both checks run before any field is set, so a null config or host URL fails at once with
     * status 400 and no client is built. Any failure while building the SSL factory, pool or
     * client is rethrown wrapped in BlazeSvApiClientException.
     */
    protected DeployerServiceRestApiClient(BlazeSvClientConfig config) {
        if (config == null) {
            throw new BlazeSvApiClientException("Api client config must be provided.", 400);
        }
        if (config.getHostUrl() == null) {
            throw new BlazeSvApiClientException("Blaze SV url must be specified.", 400);
        }

        this.config = config;
        setServerUrl(config.getHostUrl());

        final LordavoProxySettings proxySettings = getProxySettings(config);
        final BlazeSvRetryStrategy retryStrategy = new BlazeSvRetryStrategy(config.getRetryCount(), config.getRetryIntervalMilliseconds());
        try {
            this.client = ApacheHttpClientUtils.lordavoHttpClient(
                    ApacheHttpClientUtils.httpClientConnectionManager(
                            ApacheHttpClientUtils.lordavoSslFactory(config.isVerifySsl(), config.getCaBundle()),
                            config.getPoolMaxPerRoute(),
                            config.getPoolMaxTotal()),
                    RequestConfig.custom()
                            .setConnectionRequestTimeout(config.getConnectionRequestTimeout())
                            .setConnectTimeout(config.getConnectTimeout())
                            .setSocketTimeout(config.getSocketTimeout())
                            .setCookieSpec(CookieSpecs.STANDARD)
                            .build(),
                    proxySettings,
                    retryStrategy);
        } catch (Exception e) {
            throw new BlazeSvApiClientException(e);
        }
    }

    /**
     * Every base URL, including the one from the constructor, goes through sanitizeUrl before it
     * is stored.
     */
    void setServerUrl(String url) {
        baseUrl = sanitizeUrl(url);
    }

    /**
     * Calls executeAndParseResponse up to retryCount + 1 times, or without limit when retryCount
     * is -1, and sleeps retryTimeout milliseconds after each IOException; any other exception
     * leaves at once. With retryCount 2 the tries are i = 0, 1 and 2, so three calls and three
     * pauses come before the final error. This loop runs on top of any retrying done by the retry
     * strategy inside the HTTP client.
     */
    @Override
    protected <T> T executeAndParseResponseWithErrorRetries(final String path, final HttpUriRequest request,
                                                            final TypeReference<T> responseType, int retryCount,
                                                            int retryTimeout) {
        for (int i = 0; retryCount == -1 || i <= retryCount; i++) {
            try {
                return executeAndParseResponse(path, request, responseType);
            } catch (IOException e) {
                LOGGER.warn("Connection error occured, while calling Blaze SV: ", e);
                try {
                    Thread.sleep(retryTimeout);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new BlazeSvApiClientException("Failed to retry Blaze SV api call after fail.", 500);
                }
            }
        }

        final String error = String.format("Failed to connect to Blaze SV after %s retries.", retryCount);
        LOGGER.error(error);
        throw new BlazeSvApiClientException(error, 500);
    }

}
