/*
 * Translates between WireMock stub mappings and the generic matcher DSL in both directions. The
 * createGeneric methods read the request side of a StubMapping (headers, query parameters,
 * cookies, URL and body patterns) and the response delay, turning WireMock matcher names into
 * generic ones through MatcherDictionary. The createWiremock methods take generic MatcherDsl
 * lists, headers and delays back to WireMock objects, and each string matcher passes through one
 * private switch on the generic matcher name. A pair of regex-based converters rewrites template
 * placeholders between the generic ${} form and the Handlebars {{}} form, and outgoing header
 * values are converted that way. All methods are static; the only shared state is the host prefix
 * constant and the logger.
 */
package com.elberen.blazesv.dsl.converter.utils;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.entity.api.dto.dictionary.MatcherDictionary;
import com.elberen.blazesv.entity.api.dto.dsl.Credentials;
import com.elberen.blazesv.entity.api.dto.dsl.HttpHeader;
import com.elberen.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.elberen.blazesv.entity.api.dto.dsl.ResponseDelay;
import com.elberen.blazesv.entity.api.dto.dsl.XpathMatcherNamespace;
import com.elberen.blazesv.entity.api.dto.enums.DelayType;
import com.github.tomakehurst.wiremock.client.BasicCredentials;
import com.github.tomakehurst.wiremock.http.ChunkedDribbleDelay;
import com.github.tomakehurst.wiremock.http.DelayDistribution;
import com.github.tomakehurst.wiremock.http.HttpHeaders;
import com.github.tomakehurst.wiremock.http.LogNormal;
import com.github.tomakehurst.wiremock.http.UniformDistribution;
import com.github.tomakehurst.wiremock.matching.AbsentPattern;
import com.github.tomakehurst.wiremock.matching.AnythingPattern;
import com.github.tomakehurst.wiremock.matching.ContainsPattern;
import com.github.tomakehurst.wiremock.matching.ContentPattern;
import com.github.tomakehurst.wiremock.matching.EqualToJsonPattern;
import com.github.tomakehurst.wiremock.matching.EqualToPattern;
import com.github.tomakehurst.wiremock.matching.EqualToXmlPattern;
import com.github.tomakehurst.wiremock.matching.MatchesJsonPathPattern;
import com.github.tomakehurst.wiremock.matching.MatchesXPathPattern;
import com.github.tomakehurst.wiremock.matching.MultiValuePattern;
import com.github.tomakehurst.wiremock.matching.NegativeRegexPattern;
import com.github.tomakehurst.wiremock.matching.RegexPattern;
import com.github.tomakehurst.wiremock.matching.StringValuePattern;
import com.github.tomakehurst.wiremock.matching.UrlPattern;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.FieldUtils;

public class WiremockDslUtils {

    public static final String DEFAULT_WIREMOCK_HOST = "http://localhost";

    /**
     * Used only to warn when the reflective read of a delay distribution's parameters fails.
     */
    private static SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(WiremockDslUtils.class);

    /**
     * Returns null unless both username and password are set, so a half-filled credentials object
     * yields no basic auth at all.
     */
    public static BasicCredentials toWireMockCredentials(Credentials credentials) {
        if (credentials.getUsername() != null && credentials.getPassword() != null) {
            return new BasicCredentials(credentials.getUsername(),credentials.getPassword());
        }
        return null;
    }

    /**
     * Builds one generic matcher per request header, keyed by header name and carrying the
     * WireMock expected value; a missing or empty header map gives an empty list, not null.
     */
    public static List<MatcherDsl> createGenericHeadersMatchers(StubMapping wiremockDsl) {
        List<MatcherDsl> headerMatchers = new ArrayList<>();
        Map<String, MultiValuePattern> wiremockHeaders = wiremockDsl.getRequest().getHeaders();
        if (wiremockHeaders != null && !wiremockHeaders.isEmpty()) {
            for (Map.Entry<String,MultiValuePattern> wiremockHeader : wiremockHeaders.entrySet()) {
                StringValuePattern headerPattern = wiremockHeader.getValue().getValuePattern();
                String translatedMatcherName = MatcherDictionary.fromWiremockToGeneric(headerPattern.getName());
                // A case-insensitive equality pattern shares its WireMock name with the plain one,
                // so the flag is checked here to pick the ignore-case generic name instead; a null
                // flag counts as case-sensitive.
                if (headerPattern instanceof EqualToPattern
                    && ((EqualToPattern)headerPattern).getCaseInsensitive() != null
                    && ((EqualToPattern)headerPattern).getCaseInsensitive()) {
                    translatedMatcherName = MatcherDictionary.fromWiremockToGeneric("equalToIgnoreCase");
                }

                if (wiremockHeader.getValue() != null) {
                    MatcherDsl headerMatcher = new MatcherDsl(wiremockHeader.getKey(),translatedMatcherName,wiremockHeader.getValue().getExpected());
                    headerMatchers.add(headerMatcher);
                }
            }
        }
        return headerMatchers;
    }

    /**
     * Same translation as for headers, applied to query parameters; entries with a null value are
     * skipped before their pattern is read.
     */
    public static List<MatcherDsl> createGenericQueryParamsMatchers(StubMapping wiremockDsl) {
        List<MatcherDsl> queryMatchers = new ArrayList<>();
        Map<String, MultiValuePattern> wiremockQueryParams = wiremockDsl.getRequest().getQueryParameters();
        if (wiremockQueryParams != null && !wiremockQueryParams.isEmpty()) {
            for (Map.Entry<String, MultiValuePattern> wiremockQueryParam : wiremockQueryParams.entrySet()) {

                if (wiremockQueryParam.getValue() != null) {
                    StringValuePattern queryPattern = wiremockQueryParam.getValue().getValuePattern();
                    String translatedMatcherName = MatcherDictionary.fromWiremockToGeneric(queryPattern.getName());
                    if (queryPattern instanceof EqualToPattern
                        && ((EqualToPattern)queryPattern).getCaseInsensitive() != null
                        && ((EqualToPattern)queryPattern).getCaseInsensitive()) {
                        translatedMatcherName = MatcherDictionary.fromWiremockToGeneric("equalToIgnoreCase");
                    }
                    MatcherDsl queryParamMatcher = new MatcherDsl(wiremockQueryParam.getKey(),translatedMatcherName,wiremockQueryParam.getValue().getExpected());
                    queryMatchers.add(queryParamMatcher);
                }
            }
        }
        return queryMatchers;
    }

    /**
     * Cookie patterns are single StringValuePatterns rather than multi-value ones, so the pattern
     * is taken straight from the map entry; the name translation matches the header and query
     * cases.
     */
    public static List<MatcherDsl> createGenericCookiesMatchers(StubMapping wiremockDsl) {
        List<MatcherDsl> cookieMatchers = new ArrayList<>();
        Map<String, StringValuePattern> wiremockCookies = wiremockDsl.getRequest().getCookies();
        if (wiremockCookies != null && !wiremockCookies.isEmpty()) {
            for (Map.Entry<String, StringValuePattern> wiremockCookie : wiremockCookies.entrySet()) {
                if (wiremockCookie.getValue() != null) {
                    StringValuePattern cookiePattern = wiremockCookie.getValue();
                    String translatedMatcherName = MatcherDictionary.fromWiremockToGeneric(cookiePattern.getName());
                    if (cookiePattern instanceof EqualToPattern
                        && ((EqualToPattern)cookiePattern).getCaseInsensitive() != null
                        && ((EqualToPattern)cookiePattern).getCaseInsensitive()) {
                        translatedMatcherName = MatcherDictionary.fromWiremockToGeneric("equalToIgnoreCase");
                    }
                    MatcherDsl cookieMatcher = new MatcherDsl(wiremockCookie.getKey(),translatedMatcherName,wiremockCookie.getValue().getExpected());
                    cookieMatchers.add(cookieMatcher);
                }
            }
        }
        return cookieMatchers;
    }

    /**
     * Returns null when the request has no URL matcher at all; a present but unspecified matcher
     * becomes the generic any matcher.
     */
    public static MatcherDsl createGenericUrlMatcher(StubMapping wiremockDsl) {
        UrlPattern wiremockUrlPatern = wiremockDsl.getRequest().getUrlMatcher();
        if (wiremockUrlPatern != null && wiremockUrlPatern.isSpecified()) {
            String genericUrlMatcher;
            // WireMock reports regex URL patterns under the name matches, which maps to the
            // generic path-pattern matcher; every other pattern name, such as equalTo, is treated
            // as an exact path.
            switch(wiremockUrlPatern.getPattern().getName()) {
                case "matches":
                    genericUrlMatcher = MatcherDictionary.fromWiremockToGeneric("urlPathPattern");
                    break;
                default:
                    genericUrlMatcher = MatcherDictionary.fromWiremockToGeneric("urlPath");
            }
            return new MatcherDsl("url",genericUrlMatcher,DEFAULT_WIREMOCK_HOST + wiremockUrlPatern.getExpected());
        } else if (wiremockUrlPatern != null) {
            // The unspecified case still carries the host-prefixed expected value alongside the
            // any matcher.
            return new MatcherDsl("url",MatcherDictionary.fromWiremockToGeneric("any"),DEFAULT_WIREMOCK_HOST + wiremockUrlPatern.getExpected());
        }
        return null;
    }

    /**
     * Converts each request body pattern into a generic matcher whose key and matching value are
     * both the pattern's value as text.
     */
    public static List<MatcherDsl> createGenericBodyMatchers(StubMapping wiremockDsl) {
        List<MatcherDsl> bodyMatchers = new ArrayList<>();
        List<ContentPattern<?>> wiremockBodyPatterns = wiremockDsl.getRequest().getBodyPatterns();
        // The braceless if guards the whole loop, so a null or empty pattern list yields the empty
        // list.
        if (wiremockBodyPatterns != null && !wiremockBodyPatterns.isEmpty())
            for (ContentPattern<?> bodyPattern : wiremockBodyPatterns) {
                if (bodyPattern.getValue() != null) {
                    String translatedMatcherName = MatcherDictionary.fromWiremockToGeneric(bodyPattern.getName());
                    if (bodyPattern instanceof EqualToPattern
                            && ((EqualToPattern)bodyPattern).getCaseInsensitive() != null
                            && ((EqualToPattern)bodyPattern).getCaseInsensitive()) {
                        translatedMatcherName = MatcherDictionary.fromWiremockToGeneric("equalToIgnoreCase");
                    }
                    String matcherValue = bodyPattern.getValue().toString();
                    // A binary pattern holds a byte array, whose toString would only give an array
                    // identity, so the bytes are decoded as UTF-8 text instead; bytes that are not
                    // valid UTF-8 are replaced during decoding.
                    if ("binaryEqualTo".equals(bodyPattern.getName())) {
                        byte[] bytes = (byte[]) bodyPattern.getValue();
                        matcherValue = new String(bytes, Charsets.UTF_8);
                    }
                    MatcherDsl bodyMatcher = new MatcherDsl(matcherValue,translatedMatcherName,matcherValue);
                    // XPath matchers need their namespace prefixes, so the matcher is rebuilt with
                    // the namespace map turned into prefix and URI pairs; when the pattern has no
                    // namespaces the list stays null.
                    if ("matches_xml".equals(translatedMatcherName) && bodyPattern instanceof MatchesXPathPattern) {
                        List<XpathMatcherNamespace> namespaces = null;
                        MatchesXPathPattern xpathPattern = (MatchesXPathPattern)bodyPattern;
                        if (xpathPattern.getXPathNamespaces() != null) {
                            namespaces = xpathPattern.getXPathNamespaces().entrySet().stream().map(
                                    n -> new XpathMatcherNamespace(n.getKey(),n.getValue())).collect(Collectors.toList());
                        }
                        bodyMatcher = new MatcherDsl(matcherValue,translatedMatcherName,matcherValue,namespaces);
                    }
                    bodyMatchers.add(bodyMatcher);
                } else {
                    // A body pattern without a value is recorded as an absent matcher under the
                    // fixed key pattern with no matching value.
                    MatcherDsl bodyMatcher = new MatcherDsl("pattern",MatcherDictionary.fromWiremockToGeneric("absent"),null);
                    bodyMatchers.add(bodyMatcher);
                }
            }
        return bodyMatchers;
    }

    /**
     * Returns null for a null or empty list. When removeContentEncoding is set, every header named
     * Content-Encoding is dropped regardless of case, and each remaining value has its ${}
     * placeholders turned into {{}} form.
     */
    public static HttpHeaders createWiremockHeaders(List<HttpHeader> httpHeaders, boolean removeContentEncoding) {
        if (httpHeaders != null && !httpHeaders.isEmpty()) {
            List<com.github.tomakehurst.wiremock.http.HttpHeader> headerList = httpHeaders.stream()
                    .filter(header -> !(removeContentEncoding && "Content-Encoding".equalsIgnoreCase(header.getName())))
                    .map(header -> com.github.tomakehurst.wiremock.http.HttpHeader.httpHeader(header.getName(), convertGenericDslMagicStringsToWireMockFormat(header.getValue())))
                    .collect(Collectors.toList());
            return new HttpHeaders(headerList);
        }
        return null;
    }

    /**
     * Keys the result by each matcher's key in input order; two matchers with the same key leave
     * only the later one. A null or empty list returns null rather than an empty map.
     */
    public static Map<String, MultiValuePattern> createWiremockMultiValuePatterns(List<MatcherDsl> matcherDsls) {
        Map<String, MultiValuePattern> multiValuePatternMap = new LinkedHashMap<>();

        if (matcherDsls != null && !matcherDsls.isEmpty()) {
            for (MatcherDsl matcherDsl : matcherDsls) {
                // Each generic matcher becomes a single-value pattern built by the private name
                // switch.
                multiValuePatternMap.put(matcherDsl.getKey(), MultiValuePattern.of(createWiremockStringValuePattern(matcherDsl)));
            }
            return multiValuePatternMap;
        }
        return null;
    }

    /**
     * Same keyed, order-keeping conversion as the multi-value variant but without the
     * MultiValuePattern wrapper; the body conversion below relies on it.
     */
    public static Map<String, StringValuePattern> createWiremockStringValuePatternMatchers(List<MatcherDsl> matcherDsls) {
        Map<String, StringValuePattern> stringValuePatternMap = new LinkedHashMap<>();

        if (matcherDsls != null && !matcherDsls.isEmpty()) {
            for (MatcherDsl matcherDsl : matcherDsls) {
                stringValuePatternMap.put(matcherDsl.getKey(), createWiremockStringValuePattern(matcherDsl));
            }
            return stringValuePatternMap;
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when no patterns result, which includes an empty
     * input list.
     */
    public static List<ContentPattern<?>> createWiremockContentPatternMatchers(List<MatcherDsl> matcherDsls) {
        // replace "absent" matchers with a case-insensitive match on an empty body
        List<MatcherDsl> filtered = new ArrayList<>();
        // matcherDsls must not be null. Each entry is a copy, so setting the keys below leaves the
        // caller's instances as they were.
        for (MatcherDsl matcherDsl : matcherDsls) {
            if ("absent".equals(matcherDsl.getMatcherName())) {
                filtered.add(new MatcherDsl(null, "equals_insensitive", ""));
            } else {
                filtered.add(new MatcherDsl(matcherDsl));
            }
        }
        // make the keys unique so that several body matchers don't overwrite each other in the map
        filtered.forEach(m -> m.setKey( m.getMatchingValue() + m.getMatcherName()));

        List<ContentPattern<?>> contentPatternMap = new ArrayList<>();

        // With the synthetic keys, a contains matcher on abc gets key abccontains, while a
        // replaced absent matcher gets equals_insensitive since its value is empty; two matchers
        // with the same value and name still collapse into one entry.
        Map<String, StringValuePattern> bodyMatchers = WiremockDslUtils.createWiremockStringValuePatternMatchers(filtered);
        if (bodyMatchers!=null) {
            contentPatternMap.addAll(bodyMatchers.values());
        }
        return contentPatternMap.isEmpty() ? null : contentPatternMap;
    }

    /**
     * Never returns null: when the response has no delay, or a distribution of another kind, the
     * result is a ResponseDelay with no type set. A fixed delay takes precedence over a chunked
     * one, and both over a distribution.
     */
    public static ResponseDelay createWiremockResponseDelay(StubMapping wiremockDsl) {
        ResponseDelay responseDelay = new ResponseDelay();

        if (wiremockDsl.getResponse().getFixedDelayMilliseconds() != null) {
            responseDelay = new ResponseDelay();
            responseDelay.setType(DelayType.FIXED);
            responseDelay.setDuration(wiremockDsl.getResponse().getFixedDelayMilliseconds());
        } else if (wiremockDsl.getResponse().getChunkedDribbleDelay() != null) {
            responseDelay = new ResponseDelay();
            responseDelay.setType(DelayType.CHUNKED);
            responseDelay.setDribbled(true);
            // A chunked dribble delay is copied as its total duration and its number of chunks,
            // with the dribbled flag marking it.
            ChunkedDribbleDelay chunkedDribbleDelay = wiremockDsl.getResponse().getChunkedDribbleDelay();
            responseDelay.setDuration(chunkedDribbleDelay.getTotalDuration());
            responseDelay.setChunks(chunkedDribbleDelay.getNumberOfChunks());
        } else if (wiremockDsl.getResponse().getDelayDistribution() != null) {
            DelayDistribution delayDistribution = wiremockDsl.getResponse().getDelayDistribution();
            if (delayDistribution instanceof UniformDistribution) {
                responseDelay = new ResponseDelay();
                try {
                    // The bounds are read from the distribution's private fields by reflection
                    // with access forced; the type is set only after both reads succeed, so a
                    // failure leaves the delay untyped.
                    int lower = (int)FieldUtils.readField(delayDistribution,"lower",true);
                    int upper = (int)FieldUtils.readField(delayDistribution,"upper",true);
                    responseDelay.setType(DelayType.UNIFORM);
                    responseDelay.setLower(lower);
                    responseDelay.setUpper(upper);
                } catch (IllegalAccessException e) {
                    // The untyped delay is still returned, and
                    // createWiremockDelayDistributionFromResponseDelay maps an untyped delay back
                    // to no distribution.
                    logger.warn("Failed to access parameters of wiremock response delay, delay is disabled.");
                }
            } else if (delayDistribution instanceof LogNormal) {
                responseDelay = new ResponseDelay();
                try {
                    // Same reflective read for the log-normal parameters, again setting the type
                    // only once both values are in hand.
                    double median = (double)FieldUtils.readField(delayDistribution,"median",true);
                    double sigma = (double)FieldUtils.readField(delayDistribution,"sigma",true);
                    responseDelay.setType(DelayType.LOGNORMAL);
                    responseDelay.setSigma(sigma);
                    responseDelay.setMedian(median);
                } catch (IllegalAccessException e) {
                    logger.warn("Failed to access parameters of wiremock response delay, delay is disabled.");
                }
            }
        }

        return responseDelay;
    }

    /**
     * Rebuilds only the two random distributions; fixed, chunked and any other type give null
     * here.
     */
    public static DelayDistribution createWiremockDelayDistributionFromResponseDelay(ResponseDelay responseDelay) {
        // Checked first because switching on a null enum would throw a NullPointerException.
        if (responseDelay.getType() == null) {
            return null;
        }
        switch (responseDelay.getType()) {
            case UNIFORM:
                return new UniformDistribution(responseDelay.getLower(),responseDelay.getUpper());
            case LOGNORMAL:
                return new LogNormal(responseDelay.getMedian(),responseDelay.getSigma());
            default:
                return null;
        }
    }

    /**
     * Returns null when no matcher name is given; a null or empty path becomes the root path /.
     */
    public static UrlPattern createWiremockUrlMatcher(String matcher, String path) {
        if (matcher == null) {
            return null;
        }
        if (Strings.isNullOrEmpty(path)) {
            path = "/";
        }
        switch (matcher) {
            case "matches_url": // regex (match the entire URL)
                // The path fills the last slot of fromOneOf, the path-regex one, in line with
                // createGenericUrlMatcher mapping a matches pattern to the path-pattern matcher.
                return UrlPattern.fromOneOf(null,null,null,path);
            case "equals_url": // exact (match the entire URL)
                // The third slot takes an exact path, so the request path must equal path as
                // given.
                return UrlPattern.fromOneOf(null,null,path,null);
            default: // any
                // Any other matcher name matches every URL, and path is then ignored.
                return new UrlPattern(new AnythingPattern(),false);
        }
    }

    /**
     * Maps a generic matcher name to the WireMock pattern holding the matching value; null input
     * or an unrecognized name gives null.
     */
    private static StringValuePattern createWiremockStringValuePattern(MatcherDsl matcherDsl) {
        if (matcherDsl == null) {
            return null;
        }
        switch (matcherDsl.getMatcherName()) {
            case "contains": // substring
                return new ContainsPattern(matcherDsl.getMatchingValue());
            case "matches": // regex
                return new RegexPattern(matcherDsl.getMatchingValue());
            case "equals": // equals (to be exact)
                return new EqualToPattern(matcherDsl.getMatchingValue());
            case "equals_insensitive": // exact ignore case
                return new EqualToPattern(matcherDsl.getMatchingValue(),true);
            case "not_matches": // negative regex
                return new NegativeRegexPattern(matcherDsl.getMatchingValue());
            case "absent": // pattern is absent
                return AbsentPattern.ABSENT;
            case "equals_xml": // xmlEqual
                return new EqualToXmlPattern(matcherDsl.getMatchingValue());
            case "matches_xml": // xpath
                // Namespaces become an insertion-ordered prefix-to-URI map where a repeated prefix
                // keeps the later URI; a null or empty list falls back to the constructor without
                // namespaces.
                if (matcherDsl.getNamespaces() != null && !matcherDsl.getNamespaces().isEmpty()) {
                    Map<String,String> namespacesMap = new LinkedHashMap<>();
                    matcherDsl.getNamespaces().forEach(n -> namespacesMap.put(n.getPrefix(),n.getUri()));
                    return new MatchesXPathPattern(matcherDsl.getMatchingValue(),namespacesMap);
                }
                return new MatchesXPathPattern(matcherDsl.getMatchingValue());
            case "equals_json": // jsonEqual
                return new EqualToJsonPattern(matcherDsl.getMatchingValue(),null,null);
            case "matches_json": // jsonPath
                return new MatchesJsonPathPattern(matcherDsl.getMatchingValue());
            default:
                return null;
        }
    }

    /**
     * Convert generic ${} magic strings to the Handlebars {{}} format used by Wiremock DSL; escaped \${} become plain ${}.
     * @param content input dsl
     * @return output dsl with magic strings converted to wiremock format
     */
    public static String convertGenericDslMagicStringsToWireMockFormat(String content) {
        // Null content returns null. The steps must run in this order: step two turns every
        // unescaped ${name} into {{name}}, so Hi ${user} becomes Hi {{user}}, and only afterwards
        // does step three strip the backslash from \${name}, since done earlier its unescaped
        // result would be converted too. Each match is lazy and spans newlines, ending at the
        // first closing brace.
        if (content == null) {
            return null;
        }
        // break up existing {{}} patterns by inserting a placeholder character
        content = content.replaceAll("\\{\\{(?s)(.*?)}}", "\\{\0{$1}}");
        // replace all remaining ${} that are not preceded by a \ with {{}} for wiremock
        content = content.replaceAll("(?<!\\\\)\\$\\{(?s)(.*?)}", "{{$1}}");
        // revert all \${} back to ${}
        content = content.replaceAll("\\\\\\$\\{(?s)(.*?)}", "\\${$1}");
        // Round trip example: \${a} ${b} becomes ${a} {{b}} here, and
        // convertWiremockDslMagicStringsToGenericFormat turns that back into \${a} ${b}.
        return content;
    }

    /**
     * Convert Wiremock DSL magic strings (Handlebars format) used by Wiremock DSL to ${} and \${} patterns.
     * @param content input dsl
     * @return output dsl with magic strings converted to generic format
     */
    public static String convertWiremockDslMagicStringsToGenericFormat(String content) {
        // Null content returns null. Order matters here too: existing ${x} is escaped to \${x}
        // first, so that the ${x} produced from {{x}} in the second step is not escaped along with
        // it; for example ${a} {{b}} becomes \${a} ${b}.
        if (content == null) {
            return null;
        }
        // escape all existing ${} as \${}
        content = content.replaceAll("\\$\\{(?s)(.*?)}", "\\\\\\${$1}");
        // replace Handlebars {{}} with ${}
        content = content.replaceAll("\\{\\{(?s)(.*?)}}", "\\${$1}");
        return content;
    }

    /**
     * Convert Wiremock DSL magic strings (Handlebars format) used by Wiremock DSL to ${} and \${} patterns.
     * @param content input dsl
     * @return output dsl with magic strings converted to generic format
     */
    public static String convertWiremockDslMagicStringsToGenericFormat(byte[] content) {
        if (content == null) {
            return null;
        }
        // The bytes are decoded as UTF-8 before the string conversion; null bytes give null.
        return convertWiremockDslMagicStringsToGenericFormat(new String(content, StandardCharsets.UTF_8));
    }


}
