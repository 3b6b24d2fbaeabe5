/*
 * Pins down the low-level rules that the converters rely on, by calling the utility classes
 * directly on small inputs. These rules are URL and query splitting, matcher-name mapping, RR
 * request checks and file pairing, delay translation, status reason phrases and media-type
 * wildcards. Each test builds its input inline or in a JUnit temporary directory and asserts exact
 * values or exception messages. No state is shared between tests. The one converter built here
 * comes from DslConverterTest.converter.
 */
package com.elberen.blazesv.dsl.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elberen.blazesv.dsl.converter.DslConverter.ConversionType;
import com.elberen.blazesv.dsl.converter.exception.DslContentException;
import com.elberen.blazesv.dsl.converter.exception.RrPairParseException;
import com.elberen.blazesv.dsl.converter.utils.CodeSvDslUtils;
import com.elberen.blazesv.dsl.converter.utils.DslUtils;
import com.elberen.blazesv.dsl.converter.utils.FileUtils;
import com.elberen.blazesv.dsl.converter.utils.RegexExpressions;
import com.elberen.blazesv.dsl.converter.utils.RrPairUtils;
import com.elberen.blazesv.dsl.converter.utils.WiremockDslUtils;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.elberen.blazesv.entity.api.dto.dsl.RequestDsl;
import com.elberen.blazesv.entity.api.dto.dsl.ResponseDelay;
import com.elberen.blazesv.entity.api.dto.enums.DelayType;
import com.elberen.blazesv.entity.api.dto.enums.DslType;

import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.github.tomakehurst.wiremock.http.LogNormal;
import com.github.tomakehurst.wiremock.http.UniformDistribution;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the conversion jobs rest on: URL splitting, query extraction, matcher names, RR files, wildcards. */
class ConverterRulesTest {

    /**
     * Builds a request whose only content is a URL matcher under the key "url", with the given
     * matcher name and value, which is all that the URL helpers read.
     */
    private static RequestDsl request(String matcherName, String url) {
        RequestDsl request = new RequestDsl();
        request.setUrl(new MatcherDsl("url", matcherName, url));
        return request;
    }

    @Test
    void hostAndPathComeFromTheUrlMatcher() {
        RequestDsl pathOnly = request("equals_url", "/a/b");
        DslUtils.createHostAndPathFromUrlMatcher(pathOnly);
        assertEquals("http://localhost", pathOnly.getHost());
        assertEquals("/a/b", pathOnly.getPath());

        RequestDsl noScheme = request("equals_url", "example.com:81/x");
        DslUtils.createHostAndPathFromUrlMatcher(noScheme);
        assertEquals("http://example.com:81", noScheme.getHost());

        // A regex URL is split after the authority, and the pattern part stays verbatim in the
        // path, brackets and braces included.
        RequestDsl regex = request("matches_url", "http://api.example.com/items/[0-9]{2}");
        DslUtils.createHostAndPathFromUrlMatcher(regex);
        assertEquals("http://api.example.com", regex.getHost());
        assertEquals("/items/[0-9]{2}", regex.getPath());
    }

    @Test
    void badUrlMatchersAreRejected() {
        // An empty matching value is rejected before any parsing, with this exact message.
        assertEquals("Failed to parse url (null or empty).", assertThrows(DslContentException.class,
                () -> DslUtils.createHostAndPathFromUrlMatcher(request("equals_url", ""))).getMessage());
        // For matches_url the value is compiled as a regex; "[a" has an unclosed class, so it
        // fails with the regex message rather than a URL one.
        assertEquals("Failed to parse provided regex.", assertThrows(DslContentException.class,
                () -> DslUtils.createHostAndPathFromUrlMatcher(request("matches_url", "http://h/[a"))).getMessage());
        // An exact URL that still carries a query is refused here, so the query has to be moved
        // out first, as the next test does.
        assertTrue(assertThrows(DslContentException.class,
                () -> DslUtils.createHostAndPathFromUrlMatcher(request("equals_url", "http://h/p?a=1"))).getMessage()
                .startsWith("Query parameters are not supported in URL."));
    }

    @Test
    void queryMovesFromAnExactUrlIntoQueryMatchersOnce() {
        // The query holds "a=1", a bare "b" and an empty "c=". With a=1 already present, the
        // result is still that single matcher, so duplicates are not added and "b" and "c=" yield
        // nothing.
        RequestDsl path = request("equals_url", "/p?a=1&b&c=");
        path.getQueryParams().add(new MatcherDsl("a", "equals", "1"));
        DslUtils.removeQueryFromUrlAndAddItToQueryMatcher(path);
        assertEquals("/p", path.getUrl().getMatchingValue());
        assertEquals(List.of(new MatcherDsl("a", "equals", "1")), path.getQueryParams());

        // The scheme, host and port stay in the URL, and the value "a%20b" is percent-decoded to
        // "a b".
        RequestDsl url = request("equals_url", "http://h:8080/p?name=a%20b");
        DslUtils.removeQueryFromUrlAndAddItToQueryMatcher(url);
        assertEquals("http://h:8080/p", url.getUrl().getMatchingValue());
        assertEquals(List.of(new MatcherDsl("name", "equals", "a b")), url.getQueryParams());

        // Only query values are decoded: "%2F" in the path stays encoded. "x%26y%3Dz" becomes
        // "x&y=z" as one value, so decoding happens after the split on '&' and '='.
        RequestDsl escaped = request("equals_url", "http://h/a%2Fb/p?q=x%26y%3Dz");
        DslUtils.removeQueryFromUrlAndAddItToQueryMatcher(escaped);
        assertEquals("http://h/a%2Fb/p", escaped.getUrl().getMatchingValue());
        assertEquals(List.of(new MatcherDsl("q", "equals", "x&y=z")), escaped.getQueryParams());

        // A matches_url value is left untouched, because '?' is regex syntax there.
        RequestDsl pattern = request("matches_url", "/p?a=1");
        DslUtils.removeQueryFromUrlAndAddItToQueryMatcher(pattern);
        assertEquals("/p?a=1", pattern.getUrl().getMatchingValue());
    }

    @Test
    void wiremockMatcherNamesMapToGenericNamesAndBack() {
        String mapping = "{\"request\":{\"method\":\"GET\",\"url\":\"/m\",\"headers\":{"
                + "\"a\":{\"equalTo\":\"1\"},\"b\":{\"equalTo\":\"1\",\"caseInsensitive\":true},\"c\":{\"contains\":\"1\"},"
                + "\"d\":{\"matches\":\"1\"},\"e\":{\"doesNotMatch\":\"1\"},\"f\":{\"absent\":true}},"
                + "\"bodyPatterns\":[{\"equalToXml\":\"<a/>\"},{\"matchesXPath\":\"/a\",\"xPathNamespaces\":{\"p\":\"urn:p\"}},"
                + "{\"equalToJson\":\"{}\"},{\"matchesJsonPath\":\"$.a\"}]},\"response\":{\"status\":200}}";
        // Uses the private-cloud converter, built exactly as the other test class builds it.
        DslConverter converter = DslConverterTest.converter(true);
        GenericDsl dsl = converter.convertDsl(mapping.getBytes(StandardCharsets.UTF_8), "m.json", ConversionType.SIMPLE).get(0);

        // The six header patterns keep their order. "equalTo" with "caseInsensitive" true maps to
        // equals_insensitive rather than equals.
        assertEquals(List.of("equals", "equals_insensitive", "contains", "matches", "not_matches", "absent"),
                dsl.getRequestDsl().getHeaders().stream().map(MatcherDsl::getMatcherName).collect(java.util.stream.Collectors.toList()));
        assertEquals(List.of("equals_xml", "matches_xml", "equals_json", "matches_json"),
                dsl.getRequestDsl().getBodyMatchers().stream().map(MatcherDsl::getMatcherName).collect(java.util.stream.Collectors.toList()));
        // The xPathNamespaces entry of the second body pattern becomes a namespace with prefix
        // "p".
        assertEquals("p", dsl.getRequestDsl().getBodyMatchers().get(1).getNamespaces().get(0).getPrefix());

        // The written-back mapping is only searched for the native key names, not compared as a
        // whole.
        String back = converter.getNativeDsl(DslType.WIREMOCK_DSL, dsl);
        // "matches" is searched with its quotes so that "matchesXPath" and "matchesJsonPath"
        // cannot satisfy it.
        for (String name : List.of("equalTo", "caseInsensitive", "contains", "\"matches\"", "doesNotMatch", "absent",
                "equalToXml", "matchesXPath", "equalToJson", "matchesJsonPath")) {
            assertTrue(back.contains(name), name + " missing in " + back);
        }
    }

    @Test
    void rrRequestValidation() {
        assertTrue(RrPairUtils.isRequestValid("HEAD /a HTTP/1.1\nHost: h\nAccept: */*"));
        // A HEAD request with a body is invalid, while the same shape with POST on the next line
        // is valid.
        assertFalse(RrPairUtils.isRequestValid("HEAD /a HTTP/1.1\nHost: h\n\nbody"));
        assertTrue(RrPairUtils.isRequestValid("POST /a HTTP/1.1\nHost: h\n\nbody"));
        // A line after the request line that is not "Name: value" makes the request invalid. An
        // empty request is invalid, and so is a null response.
        assertFalse(RrPairUtils.isRequestValid("GET /a HTTP/1.1\nnot a header"));
        assertFalse(RrPairUtils.isRequestValid(""));
        assertTrue(RrPairUtils.isResponseValid("HTTP/1.1 200 OK\nX: y\n\nbody"));
        assertFalse(RrPairUtils.isResponseValid(null));
    }

    @Test
    void rrFilesPairByNameWithinTheirOwnFolder(@TempDir Path dir) throws IOException {
        Files.createDirectories(dir.resolve("one"));
        Files.writeString(dir.resolve("one/get-req.txt"), "GET /one HTTP/1.1\nHost: h");
        List<String> numbers = new ArrayList<>();
        // Twelve responses make the order check meaningful: a lexical sort would give 1, 10, 11,
        // 12, 2 and so on, while the expected list is 1 to 12.
        for (int i = 1; i <= 12; i++) {
            numbers.add(String.valueOf(i));
            Files.writeString(dir.resolve("one/get-rsp" + i + ".txt"), "HTTP/1.1 200 OK\n\n" + i);
        }
        Files.writeString(dir.resolve("one/other-rsp1.txt"), "HTTP/1.1 500 Oops\n\n");
        Files.createDirectories(dir.resolve("two"));
        Files.writeString(dir.resolve("two/get-req.txt"), "GET /two HTTP/1.1\nHost: h");
        Files.writeString(dir.resolve("two/get-rsp1.txt"), "HTTP/1.1 200 OK\n\n3");

        List<RrPair> pairs = FileUtils.generateRrPairFromDirectory(dir);

        // Only the two "get" requests form pairs; "other-rsp1" produces no pair of its own.
        assertEquals(2, pairs.size());
        RrPair one = pairs.stream().filter(p -> p.getRequest().contains("/one")).findFirst().get();
        // Each response body is its last line, the digit written above, so this checks the numeric
        // order of the responses.
        assertEquals(numbers, one.getResponses().stream()
                .map(r -> r.substring(r.lastIndexOf('\n') + 1)).collect(java.util.stream.Collectors.toList()));
        RrPair two = pairs.stream().filter(p -> p.getRequest().contains("/two")).findFirst().get();
        assertEquals(1, two.getResponses().size());

        // Once folder "two" has a request but no response, the whole directory call fails, not
        // just that pair.
        Files.delete(dir.resolve("two/get-rsp1.txt"));
        assertEquals("No response files found.",
                assertThrows(RrPairParseException.class, () -> FileUtils.generateRrPairFromDirectory(dir)).getMessage());
    }

    /**
     * Wraps the given response JSON in a minimal GET stub so that only the response's delay fields
     * matter.
     */
    private static ResponseDelay delay(String response) {
        return WiremockDslUtils.createWiremockResponseDelay(
                StubMapping.buildFrom("{\"request\":{\"method\":\"GET\"},\"response\":" + response + "}"));
    }

    @Test
    void wiremockDelaysBecomeResponseDelaysAndBack() {
        ResponseDelay fixed = delay("{\"status\":200,\"fixedDelayMilliseconds\":250}");
        assertEquals(DelayType.FIXED, fixed.getType());
        assertEquals(250, fixed.getDuration());
        // A fixed delay has no distribution counterpart, so converting it back yields null.
        assertNull(WiremockDslUtils.createWiremockDelayDistributionFromResponseDelay(fixed));

        // numberOfChunks 5 maps to chunks and totalDuration 1000 maps to duration, with the
        // dribbled flag set.
        ResponseDelay chunked = delay("{\"status\":200,\"chunkedDribbleDelay\":{\"numberOfChunks\":5,\"totalDuration\":1000}}");
        assertEquals(DelayType.CHUNKED, chunked.getType());
        assertTrue(chunked.isDribbled());
        assertEquals(5, chunked.getChunks());
        assertEquals(1000, chunked.getDuration());

        ResponseDelay uniform = delay("{\"status\":200,\"delayDistribution\":{\"type\":\"uniform\",\"lower\":10,\"upper\":20}}");
        assertEquals(DelayType.UNIFORM, uniform.getType());
        assertEquals(10, uniform.getLower());
        assertEquals(20, uniform.getUpper());
        // Uniform bounds 10 and 20 map to lower and upper, and convert back to a
        // UniformDistribution.
        assertTrue(WiremockDslUtils.createWiremockDelayDistributionFromResponseDelay(uniform) instanceof UniformDistribution);

        ResponseDelay logNormal = delay("{\"status\":200,\"delayDistribution\":{\"type\":\"lognormal\",\"median\":80,\"sigma\":0.4}}");
        assertEquals(80.0, logNormal.getMedian());
        assertEquals(0.4, logNormal.getSigma());
        assertTrue(WiremockDslUtils.createWiremockDelayDistributionFromResponseDelay(logNormal) instanceof LogNormal);

        // A response with no delay field gives a delay whose type is null.
        assertNull(delay("{\"status\":200}").getType());
    }

    @Test
    void codeSvStatusMessageIsTheReasonPhraseOfAStandardCodeOnly() {
        // 299 and 999 have no standard reason phrase, so both give null, while 201 gives
        // "Created".
        for (int status : new int[] {299, 999}) {
            assertNull(CodeSvDslUtils.createGenericStatusMessage(new HttpResponseMessageImpl(status, List.of(), null, null, 0, false, false, false)));
        }
        assertEquals("Created", CodeSvDslUtils.createGenericStatusMessage(new HttpResponseMessageImpl(201, List.of(), null, null, 0, false, false, false)));
    }

    @Test
    void swaggerWildcardMediaTypesBecomeRegexes() {
        assertEquals(".*", RegexExpressions.createSwaggerRegex("*/*"));
        assertEquals("(application/).*$", RegexExpressions.createSwaggerRegex("application/*"));
        assertEquals("text/plain", RegexExpressions.createSwaggerRegex("text/plain"));
        assertNull(RegexExpressions.createSwaggerRegex(null));
    }
}
