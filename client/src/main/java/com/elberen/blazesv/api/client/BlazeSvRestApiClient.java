/*
 * Builds the Blaze SV REST client: the constructor checks the config, fixes the base URL and Basic
 * auth header, then builds a pooled Apache HTTP client with SSL, timeouts, optional proxy and a
 * retry strategy. It also adds the multipart upload and file download calls that the base class
 * leaves unsupported. Both calls reuse the base request builders and, for uploads, the shared
 * retrying execute-and-parse path.
 */
package com.elberen.blazesv.api.client;

import com.elberen.blazesv.api.client.config.BlazeSvClientConfig;
import com.elberen.blazesv.api.client.enums.RequestMethod;
import com.elberen.blazesv.api.client.exception.BlazeSvApiClientException;
import com.elberen.blazesv.api.client.utils.ApacheHttpClientUtils;
import com.elberen.blazesv.api.client.utils.BlazeSvRetryStrategy;
import com.elberen.blazesv.api.client.utils.LordavoProxySettings;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;

/**
 * HTTP client with basic authentication for the Blaze SV API.
 */
public class BlazeSvRestApiClient extends RestApiClient {

    /**
     * Built once in the constructor and used only by the multipart and download calls below; JSON
     * calls go through the base class's getAuthHeader, which builds its own copy on first use.
     */
    private final String authHeader;

    protected BlazeSvRestApiClient(BlazeSvClientConfig config) {
        if (config == null) {
            throw new BlazeSvApiClientException("Api client config must be provided.");
        }
        if (config.getHostUrl() == null) {
            throw new BlazeSvApiClientException("Blaze SV url must be specified.");
        }
        // With header-based auth the key pair is optional, since callers are expected to pass
        // their own header maps; createAuthHeader still runs below on whatever keys are set.
        if (!config.isAuthWithHeaders()) {
            if (config.getApiKey() == null) {
                throw new BlazeSvApiClientException("Blaze SV API Key must be specified.");
            }
            if (config.getSecretKey() == null) {
                throw new BlazeSvApiClientException("Blaze SV API Secret Key must be specified.");
            }
        }

        this.config = config;
        this.baseUrl = sanitizeUrl(config.getHostUrl());
        this.authHeader = createAuthHeader(config);

        LordavoProxySettings proxySettings = getProxySettings(config);

        // The same count and interval also drive the loop in
        // executeAndParseResponseWithErrorRetries, which retries only on IOException.
        BlazeSvRetryStrategy retryStrategy = new BlazeSvRetryStrategy(config.getRetryCount(), config.getRetryIntervalMilliseconds());

        try {
            client = ApacheHttpClientUtils.lordavoHttpClient(ApacheHttpClientUtils.httpClientConnectionManager(ApacheHttpClientUtils.lordavoSslFactory(config.isVerifySsl(), config.getCaBundle()),config.getPoolMaxPerRoute(), config.getPoolMaxTotal()),
                                          RequestConfig.custom().setConnectionRequestTimeout(config.getConnectionRequestTimeout()).setConnectTimeout(config.getConnectTimeout())
                                                       .setSocketTimeout(config.getSocketTimeout()).build(), proxySettings, retryStrategy);
        } catch (Exception e) {
            // A failure while building the SSL factory, connection pool or client is rethrown
            // wrapped, so construction never yields a client without an HTTP client.
            throw new BlazeSvApiClientException(e);
        }
    }

    @Override
    public <T> T callWithMultipart(RequestMethod method, String path, TypeReference<T> responseType, File payload, Map<String, String> headers) {
        return callWithMultipart(method, path, responseType, payload, headers, false);
    }

    @Override
    public <T> T callWithMultipart(RequestMethod method, String path,
            TypeReference<T> responseType, File payload,
            Map<String, String> headers, boolean isBinary) {
        if (payload == null) {
            throw new BlazeSvApiClientException("File cannot be null.");
        }

        // The path is joined to the base URL with no separator, so it must start with its own
        // slash.
        path = baseUrl + path;
        HttpUriRequest request = getHttpRequest(method, path, getMultipartPayload(payload, isBinary));
        // A caller's map replaces every default, including Authorization, so it must carry its own
        // credentials.
        if (headers != null) {
            List<Header> requestHeaders = headers.entrySet().stream()
                    .map(e -> new BasicHeader(e.getKey(), e.getValue()))
                    .collect(Collectors.toList());
            // HttpClient sets Content-Length from the entity itself and rejects a request that
            // already has one, so any copied header of that name is dropped.
            requestHeaders.removeIf(h -> "content-length".equalsIgnoreCase(h.getName()));
            request.setHeaders(requestHeaders.toArray(new BasicHeader[0]));
        } else {
            // Content-Type is left to the multipart entity, which carries the part boundary.
            request.setHeader("Accept", "application/json");
            request.setHeader("Authorization", authHeader);
        }

        return executeAndParseResponseWithErrorRetries(path, request, responseType, config.getRetryCount(), config.getRetryIntervalMilliseconds());
    }

    @Override
    public void downloadFile(String url, String destinationPath, Map<String, String> headers) {
        try {
            // The URL is used as given and is not prefixed with the base URL.
            HttpGet request = new HttpGet(url);
            if (headers == null) {
                request.setHeader(AUTHORIZATION_HEADER, authHeader);
            } else {
                List<Header> requestHeaders = headers.entrySet().stream()
                        .map(e1 -> new BasicHeader(e1.getKey(), e1.getValue()))
                        .collect(Collectors.toList());
                requestHeaders.removeIf(h -> "content-length".equalsIgnoreCase(h.getName()));
                request.setHeaders(requestHeaders.toArray(new BasicHeader[0]));
            }
            File file = new File(destinationPath);
            // The handler streams the body into the file, and execute releases the connection once
            // it returns; any failure, including I/O, is rethrown wrapped.
            client.execute(request, new RestApiClient.FileDownloadResponseHandler(file));
        } catch (Exception e) {
            throw new BlazeSvApiClientException(e);
        }

    }
}
