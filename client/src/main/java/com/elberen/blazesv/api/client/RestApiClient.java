/*
 * Base for the Blaze SV clients: the get, post, put, patch and delete helpers all funnel into
 * callWithJson, which joins the path to baseUrl, builds the method-specific request with a JSON or
 * text body, sets headers and hands off to the retry loop. That loop calls
 * executeAndParseResponse, which maps non-2xx statuses to BlazeSvApiClientException and
 * deserializes success bodies with the shared MAPPER. A subclass must set client, baseUrl and
 * config before any call, since every request reads them; multipart and download calls throw here
 * unless a subclass overrides them. Static helpers build entities, proxy settings and Basic auth
 * headers.
 */
package com.elberen.blazesv.api.client;

import static com.elberen.blazesv.api.client.enums.RequestMethod.DELETE;
import static com.elberen.blazesv.api.client.enums.RequestMethod.GET;
import static com.elberen.blazesv.api.client.enums.RequestMethod.PATCH;
import static com.elberen.blazesv.api.client.enums.RequestMethod.POST;
import static com.elberen.blazesv.api.client.enums.RequestMethod.PUT;

import com.lordavo.api.v4.LordaVoCredentials;
import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.api.client.config.BlazeSvClientConfig;
import com.elberen.blazesv.api.client.enums.RequestMethod;
import com.elberen.blazesv.api.client.exception.BlazeSvApiClientException;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.api.client.utils.BlazeSvApiClientSerializationModule;
import com.elberen.blazesv.api.client.utils.LordavoProxySettings;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Basic HTTP client with authentication.
 */
public abstract class RestApiClient {

    /**
     * Shared by every instance: null fields are left out of request bodies, unknown response
     * fields are ignored, and an empty JSON array is accepted where an object is expected and read
     * as null.
     */
    protected static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .registerModule(new BlazeSvApiClientSerializationModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);
    private static final SimpleBlazeLogger LOGGER = SimpleBlazeLoggerFactory.getLogger(RestApiClient.class);
    protected static final String APPLICATION_JSON_TYPE = "application/json";
    protected static final String AUTHORIZATION_HEADER = "Authorization";
    protected static final String ORIGIN_HEADER = "Origin";
    /**
     * Set by the subclass constructor; these three fields are null until then, so calls made
     * before that fail.
     */
    protected CloseableHttpClient client;
    protected String baseUrl;
    protected BlazeSvClientConfig config;
    /**
     * Lazily filled by getAuthHeader from config on the first JSON call that sends no header map.
     */
    private String authHeader;

    public <T> T get(String path, TypeReference<T> responseType) {
        return callWithJson(GET, path, responseType, null, null);
    }

    public <T> T get(String path, TypeReference<T> responseType, Map<String, String> headers) {
        return callWithJson(GET, path, responseType, null, headers);
    }

    /**
     * A null credentials object makes generateHeaders return null, which falls back to the
     * config-based default headers in callWithJson.
     */
    public <T> T get(String path, TypeReference<T> responseType, LordaVoCredentials credentials) {
        return callWithJson(GET, path, responseType, null, generateHeaders(credentials));
    }

    public <T> T post(String path, TypeReference<T> responseType, Object payload) {
        return callWithJson(POST, path, responseType, payload, null);
    }

    public <T> T post(String path, TypeReference<T> responseType, Object payload, Map<String, String> headers) {
        return callWithJson(POST, path, responseType, payload, headers);
    }

    public <T> T post(String path, TypeReference<T> responseType, Object payload, LordaVoCredentials credentials) {
        return callWithJson(POST, path, responseType, payload, generateHeaders(credentials));
    }

    public <T> T postFile(String path, TypeReference<T> responseType, File payload, Map<String, String> headers) {
        return callWithMultipart(POST, path, responseType, payload, headers);
    }

    public <T> T postBinaryFile(String path, TypeReference<T> responseType, File payload, Map<String, String> headers) {
        return callWithMultipart(POST, path, responseType, payload, headers, true);
    }

    public <T> T putBinaryFile(String path, TypeReference<T> responseType, File payload) {
        return callWithMultipart(PUT, path, responseType, payload, null, true);
    }

    public <T> T put(String path, TypeReference<T> responseType, Object payload) {
        return callWithJson(PUT, path, responseType, payload, null);
    }

    public <T> T put(String path, TypeReference<T> responseType, Object payload, Map<String, String> headers) {
        return callWithJson(PUT, path, responseType, payload, headers);
    }

    public <T> T patch(String path, TypeReference<T> responseType, Object payload) {
        return callWithJson(PATCH, path, responseType, payload, null);
    }

    public <T> T patch(String path, TypeReference<T> responseType, Object payload, Map<String, String> headers) {
        return callWithJson(PATCH, path, responseType, payload, headers);
    }

    /**
     * With no response type, the body is never parsed and the result is null for a successful
     * call.
     */
    public Object delete(String path) {
        return callWithJson(DELETE, path, null, null, null);
    }

    public Object delete(String path, Map<String, String> headers) {
        return callWithJson(DELETE, path, null, null, headers);
    }

    public <T> T callWithJson(RequestMethod method, String path, TypeReference<T> responseType, Object payload, Map<String, String> headers) {
        path = baseUrl + path;
        HttpUriRequest request = getHttpRequest(method, path, getJsonPayload(payload));

        // A caller's map replaces all default headers, including Authorization; an empty map sends
        // none of them.
        if (headers != null) {
            List<Header> requestHeaders = headers.entrySet().stream()
                    .map(e -> new BasicHeader(e.getKey(), e.getValue()))
                    .collect(Collectors.toList());
            // HttpClient sets Content-Length from the entity itself and rejects a request that
            // already has one, so a copied header of that name is dropped.
            requestHeaders.removeIf(h -> "content-length".equalsIgnoreCase(h.getName()));
            request.setHeaders(requestHeaders.toArray(new BasicHeader[0]));
        } else {
            request.setHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_TYPE);
            request.setHeader(HttpHeaders.ACCEPT, APPLICATION_JSON_TYPE);
            request.setHeader(AUTHORIZATION_HEADER, getAuthHeader());
        }

        // Applied after the header branch so the configured Origin wins over one in the caller's
        // map.
        if (config.getCustomOriginHeaderValue() != null) {
            request.setHeader(ORIGIN_HEADER, config.getCustomOriginHeaderValue());
        }

        return executeAndParseResponseWithErrorRetries(path, request, responseType, config.getRetryCount(), config.getRetryIntervalMilliseconds());
    }

    public <T> T callWithMultipart(RequestMethod method, String path, TypeReference<T> responseType, File payload, Map<String, String> headers) {
        return callWithMultipart(method, path, responseType, payload, headers, false);
    }

    /**
     * Default for clients without upload support; the five-argument overload also ends here unless
     * overridden.
     */
    public <T> T callWithMultipart(RequestMethod method, String path, TypeReference<T> responseType, File payload, Map<String, String> headers, boolean isBinary) {
        throw new UnsupportedOperationException("Multipart calls are not supported");
    }

    public void downloadFile(String url, String destinationPath, Map<String, String> headers) {
        throw new UnsupportedOperationException("Download file operation is not supported");
    }

    public static Map<String, String> getHeaders(HttpServletRequest request) {
        if (request == null) {
            return Collections.emptyMap();
        }
        // Each name maps to getHeader's value, which for a repeated header is its first value; a
        // null request gives an empty map.
        return Collections.list(request.getHeaderNames()).stream().collect(Collectors.toMap(h -> h, request::getHeader));
    }

    /**
     * Only IOException is retried; BlazeSvApiClientException is unchecked and leaves the loop at
     * once, so 4xx and 5xx replies are not retried. With retryCount 2 the loop makes up to three
     * attempts (currentTry 0, 1, 2), sleeping retryTimeout milliseconds after each failure,
     * including the last, before throwing. The same request object is reused for every attempt.
     */
    protected <T> T executeAndParseResponseWithErrorRetries(String path, HttpUriRequest request, TypeReference<T> responseType, int retryCount, int retryTimeout) {
        int currentTry = 0;
        // a retry count of -1 retries without limit
        while (retryCount == -1 || currentTry <= retryCount) {
            try {
                return executeAndParseResponse(path, request, responseType);
            } catch (IOException e) {
                currentTry++;
                LOGGER.warn("Connection error occured, while calling Blaze SV: ", e);
                try {
                    Thread.sleep(retryTimeout);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag before giving up so callers further up can still
                    // see it.
                    Thread.currentThread().interrupt();
                    throw new BlazeSvApiClientException("Failed to retry Blaze SV api call after fail.");
                }
            }
        }

        throw new BlazeSvApiClientException(String.format("Failed to connect to Blaze SV after %s retries.", retryCount));
    }

    protected <T> T executeAndParseResponse(String path, HttpUriRequest request, TypeReference<T> responseType) throws IOException {
        // try-with-resources closes the response, returning the connection to the pool on every
        // path, including the throws below.
        try (CloseableHttpResponse response = client.execute(request)) {
            // A response without a status line skips the status checks and is parsed as a success.
            if (response.getStatusLine() != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                // Any code outside 200–299 is an error: 4xx bodies are read as a Response JSON,
                // while 1xx, 3xx and 5xx use only the reason phrase. For example, 404 with body
                // {"error":"x"} throws message "x" and code 404, and 503 throws path, 503 and
                // "Service Unavailable".
                if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    if (statusCode >= HttpStatus.SC_BAD_REQUEST && statusCode < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // An unparseable 4xx body makes fromJson throw a wrapped parse error
                        // instead of the API error.
                        Response errorResponse = fromJson(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8), new TypeReference<Response>() {
                        });
                        EntityUtils.consume(response.getEntity());
                        String errorMessage = "Unknown error";
                        Object errorResult = null;
                        if (errorResponse != null) {
                            errorMessage = errorResponse.getError();
                            errorResult = errorResponse.getResult();
                        }
                        throw new BlazeSvApiClientException(errorMessage, statusCode, errorResult);
                    } else {
                        String reason = response.getStatusLine().getReasonPhrase();
                        EntityUtils.consume(response.getEntity());
                        throw new BlazeSvApiClientException(path, statusCode, reason);
                    }
                }
            }

            T rsp = null;
            // A body is parsed only when the caller asked for a type; otherwise it is just drained
            // so the connection can be reused.
            if (responseType != null && response.getEntity() != null) {
                rsp = fromJson(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8), responseType);
            }
            EntityUtils.consume(response.getEntity());

            return rsp;
        }
    }

    /**
     * Built on first use and cached; later config changes do not alter it.
     */
    protected String getAuthHeader() {
        if (authHeader == null) {
            authHeader = createAuthHeader(config);
        }

        return authHeader;
    }

    protected static HttpUriRequest getHttpRequest(RequestMethod method, String path, HttpEntity payload) {
        // Only POST, PUT and PATCH attach the entity; a payload passed with any other method is
        // dropped.
        switch (method) {
            case GET:
                return new HttpGet(path);
            case HEAD:
                return new HttpHead(path);
            case POST:
                HttpPost httpPost = new HttpPost(path);
                httpPost.setEntity(payload);
                return httpPost;
            case PUT:
                HttpPut httpPut = new HttpPut(path);
                httpPut.setEntity(payload);
                return httpPut;
            case PATCH:
                HttpPatch httpPatch = new HttpPatch(path);
                httpPatch.setEntity(payload);
                return httpPatch;
            case DELETE:
                return new HttpDelete(path);
            case OPTIONS:
                return new HttpOptions(path);
            case TRACE:
                return new HttpTrace(path);
            default:
                throw new IllegalArgumentException("Invalid http method");
        }
    }

    protected static HttpEntity getJsonPayload(Object payload) {
        if (payload != null) {
            try {
                // A String is sent as-is as text/plain rather than being JSON-quoted; any other
                // object is serialized with MAPPER as application/json.
                if (payload instanceof String) {
                    return new StringEntity((String) payload, ContentType.TEXT_PLAIN);
                } else {
                    return new StringEntity(MAPPER.writeValueAsString(payload), ContentType.APPLICATION_JSON);
                }
            } catch (JsonProcessingException e) {
                LOGGER.error("Failed to create payload", e);
                throw new BlazeSvApiClientException(e);
            }
        } else {
            // A null payload means no body, which getHttpRequest sets as a null entity on POST,
            // PUT or PATCH.
            return null;
        }
    }

    protected static HttpEntity getMultipartPayload(File payload, boolean isBinary) {
        if (payload != null) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Binary mode sends the file as an octet-stream part named after the file; otherwise
            // the part is a FileBody typed multipart/form-data. Both use the form field "file".
            if (isBinary) {
                builder.addBinaryBody("file", payload, ContentType.APPLICATION_OCTET_STREAM, payload.getName());
            } else {
                builder.addPart("file", new FileBody(payload, ContentType.create(ContentType.MULTIPART_FORM_DATA.getMimeType())));
            }
            return builder.build();
        }
        return null;
    }


    protected static HttpEntity getMultipartPayloadForSharedFolders(File payload) {
        if (payload != null) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Same layout as the non-binary upload, but under the field name "files[]".
            builder.addPart("files[]", new FileBody(payload, ContentType.create(ContentType.MULTIPART_FORM_DATA.getMimeType())));
            return builder.build();
        }
        return null;
    }

    protected static String sanitizeUrl(String url) {
        if (url == null) {
            return null;
        }
        if (url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Falls back to the input when it is not a URL and to the parsed host when lookup fails. For
     * an IP literal InetAddress.getByName does a reverse lookup to get a name, while a host name
     * is returned as given.
     */
    protected static String getHostName(String url) {
        String hostname = url;
        try {
            hostname = new URL(url).getHost();
        }catch(MalformedURLException e) {
            return hostname;
        }
        try {
            return InetAddress.getByName(hostname).getHostName();
        } catch (UnknownHostException e) {
            return hostname;
        }
    }

    protected static <T> T fromJson(String json, TypeReference<T> responseType) {
        try {
            // A null type skips parsing so callers with no result type get null, even for an empty
            // or non-JSON body.
            if(responseType == null) {
                return null;
            }

            return MAPPER.readValue(json, responseType);
        } catch (Exception e) {
            throw new BlazeSvApiClientException(e);
        }
    }

    /**
     * Returns null when no proxy host is configured, which the HTTP client builder receives as-is.
     */
    protected static LordavoProxySettings getProxySettings(BlazeSvClientConfig config) {
        LordavoProxySettings proxySettings = null;

        if (config.getProxyHost() != null) {
            proxySettings = new LordavoProxySettings();
            URL proxyUrl;
            try {
                // Building the URL only checks that the protocol is one Java knows (for example
                // http or https); an unknown one fails here.
                proxyUrl = new URL(config.getProxyProtocol(), config.getProxyHost(), config.getProxyPort(), "");
            } catch (MalformedURLException e) {
                throw new BlazeSvApiClientException("Error finding protocol in proxy url, should start with http or https", 400);
            }
            proxySettings.setProxy(new HttpHost(proxyUrl.getHost(), config.getProxyPort(), proxyUrl.getProtocol()));

            // Proxy credentials are registered only for the proxy's own host and port, so they are
            // not offered to other hosts.
            if (config.getProxyUser() != null) {
                CredentialsProvider proxyCredentialsProvider = new BasicCredentialsProvider();
                Credentials proxyCredentials = new UsernamePasswordCredentials(config.getProxyUser(), config.getProxyPassword());
                AuthScope proxyScope = new AuthScope(proxyUrl.getHost(), config.getProxyPort());
                proxyCredentialsProvider.setCredentials(proxyScope, proxyCredentials);
                proxySettings.setCredentialsProvider(proxyCredentialsProvider);
            }

            if (config.getNonProxyHosts() != null) {
                proxySettings.setNonProxyHosts(config.getNonProxyHosts());
            }
        }
        return proxySettings;
    }

    /**
     * Produces "Basic " followed by Base64 of "apiKey:secretKey" in UTF-8, the standard HTTP Basic
     * scheme.
     */
    protected static String createAuthHeader(BlazeSvClientConfig config) {
        byte[] credentials = org.apache.commons.codec.binary.Base64.encodeBase64((config.getApiKey() + ":"
                + config.getSecretKey()).getBytes(StandardCharsets.UTF_8));

        return "Basic " + new String(credentials, StandardCharsets.UTF_8);
    }

    /**
     * Returns null for null credentials so the caller falls back to config-based auth. API keys
     * take priority over cookies; with neither, only Content-Type and Accept are set and no auth
     * header is sent. Cookies are joined as "a=1; b=2".
     */
    private Map<String, String> generateHeaders(LordaVoCredentials creds) {
        if (creds == null) return null;

        Map<String, String> headers = new HashMap<>();
        headers.put(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_TYPE);
        headers.put(HttpHeaders.ACCEPT, APPLICATION_JSON_TYPE);

        if (creds.hasApiKeys()) {
            byte[] credentials = org.apache.commons.codec.binary.Base64.encodeBase64((creds.getApiKeyId() + ":" +
                                                                                      creds.getApiKeySecret())
                    .getBytes(StandardCharsets.UTF_8));
            headers.put(AUTHORIZATION_HEADER, "Basic " + new String(credentials, StandardCharsets.UTF_8));
        } else if (creds.hasCookies()) {
            String cookies = creds.getCookies().stream().map(cookie->cookie.getName() + "=" + cookie.getValue())
                    .collect(Collectors.joining("; "));
            headers.put("Cookie", cookies);
        }
        return headers;
    }

    /**
     * Writes the response body to the target file, creating or overwriting it, and returns the
     * target. The status code is not inspected.
     */
    static class FileDownloadResponseHandler implements ResponseHandler<File> {

        private final File target;

        public FileDownloadResponseHandler(File target) {
            this.target = target;
        }

        @Override
        public File handleResponse(HttpResponse response) throws IOException {
            // With no entity nothing is written, yet the target is still returned.
            if (response.getEntity() != null) {
                InputStream source = response.getEntity().getContent();
                FileUtils.copyInputStreamToFile(source, this.target);
                EntityUtils.consume(response.getEntity());
            }
            return this.target;
        }
    }
}
