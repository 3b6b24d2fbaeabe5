/*
 * HTTP client built on the RestApiClient base. Its constructor checks the config and assembles an
 * Apache HttpClient with a pooled connection manager, SSL settings, timeouts, proxy settings and a
 * retry strategy. Its two overrides, multipart upload and file download, choose headers the same
 * way. A non-null caller map replaces the defaults entirely, minus any content-length. A null map
 * means default headers built from the configured key: Accept plus Authorization for uploads, and
 * only Authorization for downloads.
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
 * Api client for Lordavo APIv4.
 * It authenticates either with the api key and secret ({@code Authorization} header)
 * or with the request headers passed by the caller.
 */
public class BzmRestApiClient extends RestApiClient {

    private static final String APPLICATION_JSON_TYPE = "application/json";
    private static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * Key and secret are required only when authentication does not use headers, which matches the
     * two modes in the class comment. The checks run in order, so the first missing setting is the
     * one reported.
     */
    protected BzmRestApiClient(BlazeSvClientConfig config) {
        if (config == null) throw new BlazeSvApiClientException("Api client config must be provided.");
        if (config.getHostUrl() == null) throw new BlazeSvApiClientException("Blaze SV url must be specified.");
        if (!config.isAuthWithHeaders() && config.getApiKey() == null)
            throw new BlazeSvApiClientException("Blaze SV API Key must be specified.");
        if (!config.isAuthWithHeaders() && config.getSecretKey() == null)
            throw new BlazeSvApiClientException("Blaze SV API Secret Key must be specified.");

        this.config = config;

        // Request paths are later appended to this sanitized url by plain string concatenation.
        this.baseUrl = sanitizeUrl(config.getHostUrl());

        LordavoProxySettings proxySettings = getProxySettings(config);

        // The same retry count and interval are passed again to
        // executeAndParseResponseWithErrorRetries in callWithMultipart, so both retry paths read
        // one pair of config values.
        BlazeSvRetryStrategy retryStrategy = new BlazeSvRetryStrategy(config.getRetryCount(), config.getRetryIntervalMilliseconds());

        try {
            client = ApacheHttpClientUtils.lordavoHttpClient(
                    ApacheHttpClientUtils.httpClientConnectionManager(
                            ApacheHttpClientUtils.lordavoSslFactory(config.isVerifySsl(), config.getCaBundle()),
                            config.getPoolMaxPerRoute(),
                            config.getPoolMaxTotal()
                    ),
                    RequestConfig
                            .custom()
                            .setConnectionRequestTimeout(config.getConnectionRequestTimeout())
                            .setConnectTimeout(config.getConnectTimeout())
                            .setSocketTimeout(config.getSocketTimeout())
                            .build(),
                    proxySettings,
                    retryStrategy
            );
        } catch (Exception e) {
            // Any failure while building the SSL factory, the pool or the client surfaces as the
            // client exception, with the cause kept.
            throw new BlazeSvApiClientException(e);
        }
    }

    @Override
    public <T> T callWithMultipart(RequestMethod method, String path, TypeReference<T> responseType, File payload, Map<String, String> headers) {
        if (payload == null) throw new BlazeSvApiClientException("File cannot be null.");

        // path must begin exactly where baseUrl ends, because the two are joined as-is with no
        // separator added or removed.
        path = baseUrl + path;
        HttpUriRequest request = getHttpRequest(method, path, getMultipartPayloadForSharedFolders(payload));

        // Caller headers replace the defaults completely, so the caller must carry its own auth. A
        // content-length copied from an incoming request would not describe the new multipart
        // body, so it is removed, matching the name case-insensitively.
        if (headers != null) {
            List<Header> requestHeaders = headers.entrySet()
                    .stream()
                    .map(e -> new BasicHeader(e.getKey(), e.getValue()))
                    .collect(Collectors.toList());
            requestHeaders.removeIf(h -> "content-length".equalsIgnoreCase(h.getName())); //don't use content length from request
            request.setHeaders(requestHeaders.toArray(new BasicHeader[0]));
        } else {
            request.setHeader("Accept", APPLICATION_JSON_TYPE);
            request.setHeader(AUTHORIZATION_HEADER, getAuthHeader());
        }

        return executeAndParseResponseWithErrorRetries(path, request, responseType, config.getRetryCount(), config.getRetryIntervalMilliseconds());
    }

    /**
     * Downloads file from URL to destination path.
     */
    @Override
    public void downloadFile(String url, String destinationPath, Map<String, String> headers) {
        try {
            // The url is used exactly as given and is not joined to baseUrl.
            HttpGet request = new HttpGet(url);
            if (headers == null) {
                request.setHeader(AUTHORIZATION_HEADER, getAuthHeader());
            } else {
                List<Header> requestHeaders = headers.entrySet()
                        .stream()
                        .map(e -> new BasicHeader(e.getKey(), e.getValue()))
                        .collect(Collectors.toList());
                requestHeaders.removeIf(h -> "content-length".equalsIgnoreCase(h.getName())); //don't use content length from request
                request.setHeaders(requestHeaders.toArray(new BasicHeader[0]));
            }
            File file = new File(destinationPath);
            client.execute(request, new FileDownloadResponseHandler(file));
        } catch (Exception e) {
            // Every exception from building the request, executing it or handling the response is
            // wrapped in the client exception.
            throw new BlazeSvApiClientException(e);
        }
    }


}
