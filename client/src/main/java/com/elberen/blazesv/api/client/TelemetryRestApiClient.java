/*
 * Sends JSON requests to the telemetry service and turns its replies into typed objects or
 * exceptions. The constructor validates the telemetry config and builds the HTTP client the same
 * way DeployerServiceRestApiClient does, keeping the config for later header values. callWithJson
 * prefixes the base URL and sets either the caller's headers or the config's client credentials,
 * plus an optional Origin header. It then hands off to the inherited retry method.
 * executeAndParseResponse maps non-2xx replies that carry a body to BlazeSvApiClientException.
 */
package com.elberen.blazesv.api.client;

import com.elberen.blazesv.api.client.config.TelemetryClientConfig;
import com.elberen.blazesv.api.client.enums.RequestMethod;
import com.elberen.blazesv.api.client.exception.BlazeSvApiClientException;
import com.elberen.blazesv.api.client.utils.ApacheHttpClientUtils;
import com.elberen.blazesv.api.client.utils.BlazeSvRetryStrategy;
import com.elberen.blazesv.api.client.utils.LordavoProxySettings;
import com.elberen.blazesv.entity.api.dto.telemetry.TelemetryResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class TelemetryRestApiClient extends RestApiClient {

    /**
     * Typed as the telemetry config so its key, secret, write-key and Origin getters are
     * reachable. It hides the base class field of the same name, and TelemetryServiceClient reads
     * this one directly.
     */
    protected TelemetryClientConfig config;

    /**
     * A null config or host URL fails with status 400 before anything is built; errors while
     * creating the SSL factory, connection pool or client are wrapped in
     * BlazeSvApiClientException.
     */
    protected TelemetryRestApiClient(TelemetryClientConfig config) {
        if (config == null) {
            throw new BlazeSvApiClientException("Telemetry client config must be provided.", 400);
        }
        if (config.getHostUrl() == null) {
            throw new BlazeSvApiClientException("Telemetry url must be specified.", 400);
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

    void setServerUrl(String url) {
        baseUrl = sanitizeUrl(url);
    }

    @Override
    public <T> T callWithJson(final RequestMethod method, String path, TypeReference<T> responseType, Object payload, Map<String, String> headers) {
        // From here on path holds the full URL, and that full URL is what the retry method
        // receives.
        path = this.baseUrl + path;
        final HttpUriRequest request = this.getHttpRequest(method, path, getJsonPayload(payload));
        // Caller-supplied headers replace the request's whole header set, so the client-id and
        // client-secret from the config are sent only when headers is null.
        if (headers != null) {
            List<Header> requestHeaders = headers.entrySet().stream()
                    .map(e -> new BasicHeader(e.getKey(), e.getValue()))
                    .collect(Collectors.toList());
            // Content-Length is dropped because the HTTP client sets it from the entity and
            // rejects a request that already carries one.
            requestHeaders.removeIf(h -> "content-length".equalsIgnoreCase(h.getName()));
            request.setHeaders(requestHeaders.toArray(new BasicHeader[0]));
        } else {
            request.setHeader("client-id", config.getApiKey());
            request.setHeader("client-secret", config.getSecretKey());
        }

        // Applied after either branch, so a configured Origin overrides one passed in headers.
        if (config.getCustomOriginHeaderValue() != null) {
            request.setHeader("Origin", config.getCustomOriginHeaderValue());
        }

        return this.executeAndParseResponseWithErrorRetries(path, request, responseType,
                config.getRetryCount(), config.getRetryIntervalMilliseconds());
    }

    /**
     * When a body is present, the status decides the outcome. A status from 200 to 299 is parsed
     * into responseType. A status from 400 to 499 has its body read as TelemetryResponse, and its
     * message is thrown with that status. Anything else throws with the path, status and reason
     * phrase. For example, a 403 with a JSON body gives an exception carrying the body's message
     * and 403, while a 502 gives one carrying the URL, 502 and the reason phrase.
     */
    @Override
    protected <T> T executeAndParseResponse(final String path, final HttpUriRequest request, final TypeReference<T> responseType) throws IOException {
        try (final CloseableHttpResponse response = client.execute(request)) {
            int statusCode = -1;
            if (response.getStatusLine() != null) {
                statusCode = response.getStatusLine().getStatusCode();
            }
            if (response.getEntity() != null) {
                if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    if (statusCode >= HttpStatus.SC_BAD_REQUEST && statusCode < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        TelemetryResponse errorResponse = fromJson(
                                EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8), new TypeReference<TelemetryResponse>() {
                                });
                        EntityUtils.consume(response.getEntity());
                        throw new BlazeSvApiClientException(errorResponse.getMessage(), statusCode);
                    }
                    String reason = response.getStatusLine().getReasonPhrase();
                    EntityUtils.consume(response.getEntity());
                    throw new BlazeSvApiClientException(path, statusCode, reason);
                }
            }

            // Without a body no status check happens, so any status then returns null; a null
            // responseType also yields null after the body is consumed.
            T rsp = null;
            if (responseType != null && response.getEntity() != null) {
                rsp = fromJson(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8), responseType);
            }

            EntityUtils.consume(response.getEntity());
            return rsp;
        }
    }
}
