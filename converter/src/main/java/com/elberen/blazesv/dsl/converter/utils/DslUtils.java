/*
 * Static helpers that rewrite the URL matcher of a RequestDsl in place and decode or encode HTTP
 * bodies. removeQueryFromUrlAndAddItToQueryMatcher moves the query of an "equals_url" matcher into
 * "equals" query-parameter matchers, using createSafeUri and createQueryLessUri.
 * createHostAndPathFromUrlMatcher then splits the matcher into host and path through
 * createUndecodedSafeUri, and rejects an exact URL that still has a query, so the query must be
 * removed first. The codec helpers log IO failures, return the input bytes when decompression
 * fails, and return null when compression fails.
 */
package com.elberen.blazesv.dsl.converter.utils;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.dsl.converter.exception.DslContentException;
import com.elberen.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.elberen.blazesv.entity.api.dto.dsl.RequestDsl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.commons.compress.compressors.brotli.BrotliCompressorInputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class DslUtils {

    private static SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(DslUtils.class);

    private static final String HTTP_SCHEMA = "http://";
    private static final String HTTPS_SCHEMA = "https://";
    /**
     * Host used for matchers given as a bare path starting with "/".
     */
    private static final String LOCALHOST_DEFAULT_URL = "http://localhost";

    /**
     * Acts only on "equals_url" matchers; getUrl() must be non-null. Each parameter becomes a
     * matcher, skipped if the list already contains an equal one.
     */
    public static void removeQueryFromUrlAndAddItToQueryMatcher(RequestDsl requestDsl) {
        if (requestDsl != null && "equals_url".equals(requestDsl.getUrl().getMatcherName())) {
            String urlString = requestDsl.getUrl().getMatchingValue();
            // Example: "/items?id=5&x&a=b=c" leaves "/items" and adds only id equals 5, because
            // "x" and "a=b=c" do not split into exactly two parts. Values on this branch are not
            // percent-decoded.
            if (!isValidUrl(urlString)) { //If urlString is not valid URL we assume its just path
                String[] splittedUrl = urlString.split("\\?", 2);
                requestDsl.getUrl().setMatchingValue(splittedUrl[0]);
                if (splittedUrl.length == 2) {
                    for (String param : splittedUrl[1].split("&")) {
                        String[] paramValue = param.split("=");
                        if (paramValue.length == 2) {
                            MatcherDsl queryMatcher = new MatcherDsl(paramValue[0], "equals", paramValue[1]);
                            if (!requestDsl.getQueryParams().contains(queryMatcher)) {
                                requestDsl.getQueryParams().add(queryMatcher);
                            }
                        }
                    }
                }
                return;
            }
            URI uri;
            try {
                // A URL that is already a valid URI keeps its escapes, so an encoded "&", "=" or "/"
                // stays part of its value or path segment; any other URL is made safe first.
                uri = new URL(urlString).toURI();
            } catch (MalformedURLException | URISyntaxException e) {
                // Fallback for URLs with characters URI rejects; returns null when even that
                // fails.
                uri = createSafeUri(urlString);
            }
            if (uri != null && uri.getQuery() != null) {
                // URLEncodedUtils decodes names and values as UTF-8 before they become matchers.
                for (NameValuePair queryPair : URLEncodedUtils.parse(uri, StandardCharsets.UTF_8)) {
                    MatcherDsl queryMatcher = new MatcherDsl(queryPair.getName(), "equals", queryPair.getValue());
                    if (!requestDsl.getQueryParams().contains(queryMatcher)) {
                        requestDsl.getQueryParams().add(queryMatcher);
                    }
                }
            }
            requestDsl.getUrl().setMatchingValue(uri != null ? createQueryLessUri(uri).toString() : null);

        }
    }

    /**
     * Requires a non-empty matching value; a "matches_url" value must also compile as a regex,
     * otherwise DslContentException.
     */
    public static void createHostAndPathFromUrlMatcher(RequestDsl requestDsl) {
        MatcherDsl urlMatcher = requestDsl.getUrl();
        String urlFromForm = urlMatcher.getMatchingValue();
        if (urlFromForm == null || urlFromForm.isEmpty()) {
            throw new DslContentException("Failed to parse url (null or empty).");
        }

        if ("matches_url".equals(urlMatcher.getMatcherName())) {
            try {
                Pattern.compile(urlFromForm);
            } catch (PatternSyntaxException exception) {
                throw new DslContentException("Failed to parse provided regex.");
            }
        }

        if (urlFromForm.startsWith("/")) {
            // Every path that does not throw sets the host again later, in the parsed or the
            // hand-split branch.
            requestDsl.setHost(LOCALHOST_DEFAULT_URL);
        }
        String urlWithSchema = urlFromForm;
        // A missing scheme is added so "api.test/v1" parses with "api.test" as host.
        if (!urlWithSchema.startsWith(HTTP_SCHEMA) && !urlWithSchema.startsWith(HTTPS_SCHEMA))
            urlWithSchema = HTTP_SCHEMA + urlWithSchema;
        try {
            // The value is not decoded here; the multi-argument URI constructor always quotes "%",
            // and getPath decodes once, so a path typed as "/a%20b" comes back as "/a%20b".
            URI uri = createUndecodedSafeUri(urlWithSchema);
            if (uri == null) {
                throw new DslContentException("Url is in wrong format.");
            }
            String portPattern = "";
            // Port -1 means none was given, so the host gets no ":port" suffix.
            if (uri.getPort() != -1) {
                portPattern = ":" + uri.getPort();
            }
            String scheme = HTTP_SCHEMA;
            if (uri.getScheme() != null) scheme = uri.getScheme();
            String hostname = "localhost";
            if (uri.getHost() != null) hostname = uri.getHost();
            requestDsl.setHost(scheme + "://" + hostname + portPattern);
            // Thrown inside the try, so the catch below rethrows it for "equals_url" and
            // hand-splits for regex matchers.
            if (uri.getQuery() != null) {
                throw new DslContentException("Query parameters are not supported in URL. Query parameter matchers should be used.");
            }
            requestDsl.setPath(uri.getPath());
        } catch (Exception ex) {
            if ("equals_url".equals(urlMatcher.getMatcherName())) {
                throw new DslContentException(ex.getMessage());
            } else { // Non-exact (regex) url: try to split host and path by hand
                int hostnameEnd = StringUtils.ordinalIndexOf(urlWithSchema, "/", 3);
                if (hostnameEnd <= 7 || !(Character.isLetter(urlWithSchema.charAt(hostnameEnd - 1)) || Character.isDigit(urlWithSchema.charAt(hostnameEnd - 1)))) {
                    requestDsl.setPath(urlMatcher.getMatchingValue());
                    requestDsl.setHost(LOCALHOST_DEFAULT_URL);
                } else {
                    requestDsl.setHost(urlWithSchema.substring(0, hostnameEnd));
                    requestDsl.setPath(urlWithSchema.substring(hostnameEnd));
                }
            }
        }
    }

    /**
     * Yields the only element, or null when the stream has zero or more than one element.
     */
    public static <T> Collector<T, ?, T> collectionToSingleValue() {
        return Collectors.collectingAndThen(
                Collectors.toList(),
                list -> {
                    if (list.size() != 1) {
                        return null;
                    }
                    return list.get(0);
                }
        );
    }

    /**
     * Decodes first and rebuilds with the multi-argument constructor, which quotes illegal
     * characters. A decoded "%26" in the query becomes a real "&" separator, and "+" becomes a
     * space. Returns null on failure.
     */
    public static URI createSafeUri(String uri) {
        try {
            String decodedUrl = URLDecoder.decode(uri, "UTF-8");
            URL url = new URL(decodedUrl);
            return new URI(url.getProtocol(),
                    url.getUserInfo(),
                    url.getHost(),
                    url.getPort(),
                    url.getPath(),
                    url.getQuery(),
                    url.getRef());
        } catch (URISyntaxException | MalformedURLException | UnsupportedEncodingException e) {
            logger.debug("Failed to create safe url from uri: " + uri);
            return null;
        }
    }

    /**
     * Null stays null; a value starting with "/" is put on the localhost default before parsing.
     */
    public static URI createSafeUriFromPath(String uri) {
        if (uri == null) {
            return null;
        }
        if (!uri.startsWith("/")) {
            return DslUtils.createSafeUri(uri);
        }
        return DslUtils.createSafeUri(LOCALHOST_DEFAULT_URL + uri);
    }

    /**
     * Same rebuild as createSafeUri without the decoding step, so escapes typed by the user are
     * kept.
     */
    public static URI createUndecodedSafeUri(String uri) {
        try {
            URL url = new URL(uri);
            return new URI(url.getProtocol(),
                    url.getUserInfo(),
                    url.getHost(),
                    url.getPort(),
                    url.getPath(),
                    url.getQuery(),
                    url.getRef());
        } catch (URISyntaxException | MalformedURLException e) {
            logger.debug("Failed to create safe url from uri: " + uri);
            return null;
        }
    }

    /**
     * Query and fragment are dropped; on failure the input URI is returned unchanged.
     */
    public static URI createQueryLessUri(URI uri) {
        if (uri == null) {
            return null;
        }

            try {
                // Built from the raw parts, so escapes in the path are kept as they are.
                return new URI(uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath());
            } catch (URISyntaxException e) {
                logger.debug("Failed to create url without query from: " + uri);
                return uri;
            }
    }

    public static boolean validateHttpSchema(String uri) {
        return uri != null && ((uri.startsWith(HTTP_SCHEMA) || uri.startsWith(HTTPS_SCHEMA)) && isValidUrl(uri));
    }

    /**
     * Any failure, including a malformed escape rejected by the decoder, yields false.
     */
    public static boolean isValidUrl(String url) {
        try {
            String decodedUrl = URLDecoder.decode(url, "UTF-8");
            new URL(decodedUrl);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Encoding names match case-insensitively; null or an unknown encoding returns the bytes as
     * given.
     */
    public static byte[] decompress(byte[] contentBytes, String encoding) {
        if (encoding == null) return contentBytes;
        switch (encoding.toLowerCase()) {
            case "gzip":
                return decompressGzip(contentBytes);
            case "br":
                return decompressBrotli(contentBytes);
            case "deflate":
                return decompressDeflate(contentBytes);
            default:
                return contentBytes;
        }
    }

    /**
     * Null gives an empty array; a read failure returns the input unchanged, so callers may still
     * get compressed bytes.
     */
    public static byte[] decompressGzip(byte[] contentBytes) {
        if (contentBytes == null) {
            return new byte[0];
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(contentBytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GzipCompressorInputStream gzip = new GzipCompressorInputStream(in);
            IOUtils.copy(gzip, out);
            out.close();
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            logger.warn("Cant decompress gzip body: ", e);
            return contentBytes;
        }
    }

    /**
     * Closing the ByteArrayOutputStream first has no effect on it, so gzip.close() can still write
     * the trailer before toByteArray(). Returns null for null input or failure.
     */
    public static byte[] compressGzip(final String str) {
        if (str == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GzipCompressorOutputStream gzip = new GzipCompressorOutputStream(out);
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
            out.close();
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            logger.warn("Cant compress gzip body: ", e);
            return null;
        }
    }

    /**
     * Null gives an empty array; on failure the compressed input is returned as is.
     */
    public static byte[] decompressDeflate(byte[] contentBytes) {
        if(contentBytes == null) {
            return new byte[0];
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(contentBytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DeflateCompressorInputStream defIn = new DeflateCompressorInputStream(in);
            IOUtils.copy(defIn, out);
            out.close();
            defIn.close();
            return out.toByteArray();
        } catch (IOException e) {
            logger.warn("Cant decompress deflate body: ", e);
            return  contentBytes;
        }
    }

    /**
     * UTF-8 bytes are written; the stream order matches compressGzip, and null input or failure
     * returns null.
     */
    public static byte[] compressDeflate(String str) {
        if (str == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DeflateCompressorOutputStream defOut = new DeflateCompressorOutputStream(out);
            defOut.write(str.getBytes(StandardCharsets.UTF_8));
            out.close();
            defOut.close();
            return out.toByteArray();
        } catch (IOException e) {
            logger.warn("Cant compress deflate body: ", e);
            return null;
        }
    }

    /**
     * Null gives an empty array; on failure the compressed input is returned as is.
     */
    public static byte[] decompressBrotli(byte[] contentBytes) {
        if(contentBytes == null) {
            return new byte[0];
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(contentBytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BrotliCompressorInputStream brotli = new BrotliCompressorInputStream(in);
            IOUtils.copy(brotli, out);
            out.close();
            brotli.close();
            return out.toByteArray();
        } catch (IOException e) {
            logger.warn("Cant decompress brotli body: ", e);
            return contentBytes;
        }
    }
}
