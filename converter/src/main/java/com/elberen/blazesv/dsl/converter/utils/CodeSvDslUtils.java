/*
 * Converts request matchers between CodeSV's form, a flat list of Matcher records each tagged with
 * a target string, and the generic RequestDsl and MatcherDsl form. Reading filters the flat list
 * by target and, for single-valued targets (method, path, credentials), keeps only the first
 * match; writing rebuilds the flat list, with body matchers returned as a separate list.
 * Namespaces move between a list of XpathMatcherNamespace and an insertion-ordered map. All
 * methods are static and share no state.
 */
package com.elberen.blazesv.dsl.converter.utils;

import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher.Matcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.elberen.blazesv.entity.api.dto.dsl.Credentials;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.elberen.blazesv.entity.api.dto.dsl.RequestDsl;
import com.elberen.blazesv.entity.api.dto.dsl.XpathMatcherNamespace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

/**
 * Translates between the generic request matchers and the CodeSV request matcher, in both directions.
 * Each CodeSV matcher names its target: method, path, header, query, cookie, credentials or body.
 */
public class CodeSvDslUtils {

    /**
     * The same target strings are used to read and to write, so a generic request converted to
     * CodeSV and back finds its matchers again.
     */
    private static final String METHOD = "method";
    private static final String PATH = "path";
    private static final String HEADER = "header";
    private static final String QUERY = "query";
    private static final String COOKIE = "cookie";
    private static final String CREDENTIALS = "credentials";
    private static final String BODY = "body";

    /** The method the request matches, or null when it has no method matcher. */
    public static String createCodeSvMethod(HttpRequestMessageMatcher request) {
        // Only the first method matcher counts; its operator is ignored.
        return matchers(request, METHOD).stream().map(Matcher::getValue).findFirst().orElse(null);
    }

    /** The URL matcher: hostPrefix followed by the matched path; "any" when the request has no path matcher. */
    public static MatcherDsl createCodeSvPath(HttpRequestMessageMatcher request, String hostPrefix) {
        String prefix = hostPrefix == null ? "" : hostPrefix;
        return matchers(request, PATH).stream()
                .map(m -> new MatcherDsl("url", m.getOperator(), prefix + m.getValue()))
                .findFirst().orElse(new MatcherDsl("url", "any", prefix));
    }

    /** The basic credentials the request matches; empty credentials when it has none. */
    public static Credentials createGenreicCredentials(HttpRequestMessageMatcher request) {
        // The matcher's name becomes the username and its value the password, mirroring how
        // createCodesvMatchers writes them.
        return matchers(request, CREDENTIALS).stream().map(m -> new Credentials(m.getName(), m.getValue()))
                .findFirst().orElse(new Credentials());
    }

    public static List<MatcherDsl> createGenreicHeaderMatchers(HttpRequestMessageMatcher request) {
        return toGeneric(matchers(request, HEADER));
    }

    public static List<MatcherDsl> createGenreicCookiesMatchers(HttpRequestMessageMatcher request) {
        return toGeneric(matchers(request, COOKIE));
    }

    public static List<MatcherDsl> createGenreicQueryParamsMatchers(HttpRequestMessageMatcher request) {
        return toGeneric(matchers(request, QUERY));
    }

    public static List<MatcherDsl> createGenreicBodyMatchers(HttpRequestMessageMatcher request) {
        // Body matchers are held apart from the flat list, and a null list reads as empty.
        return request.getBodyMatchers() == null ? new ArrayList<>() : toGeneric(request.getBodyMatchers());
    }

    /** A CodeSV response carries no status message: the standard reason phrase of its code, or null. */
    public static String createGenericStatusMessage(HttpResponseMessageImpl response) {
        int status = response.getStatus();
        // Codes from 100 to 599 are looked up, so 404 gives "Not Found"; any other code gives
        // null, and so does a code in range with no standard phrase.
        return status >= 100 && status < 600 ? EnglishReasonPhraseCatalog.INSTANCE.getReason(status, Locale.ENGLISH) : null;
    }

    /**
     * Everything the request matches except the body: method (none for "ANY"), path without the host,
     * headers, query parameters, cookies and credentials (when both parts are set).
     */
    public static List<Matcher> createCodesvMatchers(GenericDsl genericDsl) {
        RequestDsl request = genericDsl.getRequestDsl();
        List<Matcher> matchers = new ArrayList<>();
        // "ANY" is compared case-sensitively and means no method matcher is written.
        if (request.getMethod() != null && !"ANY".equals(request.getMethod())) {
            matchers.add(new Matcher(METHOD, null, "equals", request.getMethod(), null));
        }
        MatcherDsl url = request.getUrl();
        if (url != null && !"any".equals(url.getMatcherName())) {
            String path = request.getPath() != null ? request.getPath() : url.getMatchingValue();
            matchers.add(new Matcher(PATH, null, url.getMatcherName(), path, null));
        }
        // The header, query and cookie lists must be non-null, since forEach is called on each
        // directly.
        request.getHeaders().forEach(m -> matchers.add(toCodeSv(HEADER, m)));
        request.getQueryParams().forEach(m -> matchers.add(toCodeSv(QUERY, m)));
        request.getCookies().forEach(m -> matchers.add(toCodeSv(COOKIE, m)));
        Credentials credentials = request.getCredentials();
        // Credentials are written only when both parts are set, as an equals matcher named after
        // the username with the password as value.
        if (credentials != null && credentials.getUsername() != null && credentials.getPassword() != null) {
            matchers.add(new Matcher(CREDENTIALS, credentials.getUsername(), "equals", credentials.getPassword(), null));
        }
        return matchers;
    }

    public static List<Matcher> createCodeSvBodyMatchers(GenericDsl genericDsl) {
        // The body matcher list must be non-null, since it is streamed directly.
        return genericDsl.getRequestDsl().getBodyMatchers().stream().map(m -> toCodeSv(BODY, m))
                .collect(Collectors.toList());
    }

    private static List<Matcher> matchers(HttpRequestMessageMatcher request, String target) {
        // A request with no matcher list yields empty results for every target instead of failing.
        if (request.getMatchers() == null) {
            return new ArrayList<>();
        }
        return request.getMatchers().stream().filter(m -> target.equals(m.getTarget())).collect(Collectors.toList());
    }

    private static Matcher toCodeSv(String target, MatcherDsl matcher) {
        // Missing namespaces stay null rather than becoming an empty map; the LinkedHashMap keeps
        // declaration order, and a repeated prefix keeps the last URI.
        Map<String, String> namespaces = null;
        if (matcher.getNamespaces() != null) {
            namespaces = new LinkedHashMap<>();
            for (XpathMatcherNamespace namespace : matcher.getNamespaces()) {
                namespaces.put(namespace.getPrefix(), namespace.getUri());
            }
        }
        return new Matcher(target, matcher.getKey(), matcher.getMatcherName(), matcher.getMatchingValue(), namespaces);
    }

    private static List<MatcherDsl> toGeneric(List<Matcher> matchers) {
        // The CodeSV name becomes the generic key, and a null namespace map stays null.
        return matchers.stream().map(m -> new MatcherDsl(m.getName(), m.getOperator(), m.getValue(),
                m.getNamespaces() == null ? null : m.getNamespaces().entrySet().stream()
                        .map(n -> new XpathMatcherNamespace(n.getKey(), n.getValue())).collect(Collectors.toList())))
                .collect(Collectors.toList());
    }
}
