/*
 * Exercises the static helpers of the common module with fixed inputs: transaction naming from a
 * request/response DSL, deduplication of DTO names, size and string helpers, cookie name and
 * header checks, Base64 encoding, deep list copies, the curl text of an import command and the
 * HTTP status bound to ResourceNotFoundException. The tests share no state and may run in any
 * order.
 */
package com.elberen.blazesv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elberen.blazect.utils.json.JsonUtils;
import com.elberen.blazesv.entity.api.dto.TransactionDto;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.elberen.blazesv.entity.api.dto.dsl.RequestDsl;
import com.elberen.blazesv.entity.api.dto.dsl.ResponseDsl;
import com.elberen.blazesv.exception.ResourceNotFoundException;
import com.elberen.blazesv.util.Base64Utils;
import com.elberen.blazesv.util.CollectionUtils;
import com.elberen.blazesv.util.RequestValidationUtils;
import com.elberen.blazesv.util.StringUtils;
import com.ca.codesv.protocols.http.HttpHeader;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.lordavo.api.v4.request.sv.ImportMarsFromVsesByCredentialCommand;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

class UtilitiesTest {

    /**
     * Builds a minimal DSL whose url matcher value is a fixed host plus the path, so naming can be
     * checked from method, path and status alone.
     */
    private static GenericDsl dsl(String method, String path, int status) {
        RequestDsl request = new RequestDsl();
        request.setMethod(method);
        request.setPath(path);
        request.setUrl(new MatcherDsl("url", "matches_url", "http://h" + path));
        ResponseDsl response = new ResponseDsl();
        response.setStatus(status);
        return new GenericDsl(request, response);
    }

    @Test
    void transactionNamesAreBuiltFromMethodPathAndStatus() {
        // A "[^/]+" segment pattern is dropped from the name, so a catch-all path becomes "/users"
        // or just "/"; only the prefix is checked, leaving the suffix after the status
        // unconstrained.
        assertTrue(StringUtils.generateTransactionName(dsl("GET", "/users/[^/]+", 200)).startsWith("GET /users 200 "));
        assertTrue(StringUtils.generateTransactionName(dsl("GET", "/[^/]+", 404)).startsWith("GET / 404 "));
        // A null path is named as "/".
        assertTrue(StringUtils.generateTransactionName(dsl("PUT", null, 201)).startsWith("PUT / 201 "));
        // A path of over 300 characters must still give a name of at most 240 characters.
        assertTrue(StringUtils.generateTransactionName(dsl("GET", "/a" + "b".repeat(300), 200)).length() <= 240);
    }

    @Test
    void dtoNamesAreMadeUnique() {
        // A DTO with no name gets one generated from its DSL.
        TransactionDto unnamed = new TransactionDto(null, null, null, dsl("DELETE", "/items", 204));
        List<TransactionDto> dtos = Arrays.asList(new TransactionDto(null, null, "A", null), new TransactionDto(null, null, "A", null),
                new TransactionDto(null, null, "A", null), unnamed);
        StringUtils.generateDtoNames(dtos);
        // The first "A" keeps its name and later duplicates get " (1)" and " (2)" in list order.
        assertEquals(List.of("A", "A (1)", "A (2)"), dtos.subList(0, 3).stream().map(TransactionDto::getName).collect(Collectors.toList()));
        assertTrue(unnamed.getName().startsWith("DELETE /items 204 "));
    }

    @Test
    void stringHelpers() {
        // Units are binary and case-insensitive, with or without a space: 1.5 × 1024 × 1024 =
        // 1572864 and 2 × 1024 = 2048; an unknown unit gives -1.
        assertEquals(1572864, StringUtils.toBytes("1.5 mb"));
        assertEquals(2048, StringUtils.toBytes("2KB"));
        assertEquals(-1, StringUtils.toBytes("12 bytes"));
        assertTrue(StringUtils.isValidJson("{\"a\":[1]}"));
        assertFalse(StringUtils.isValidJson("{a"));
        // Only the final "a" is replaced; when the target is absent the string comes back
        // unchanged.
        assertEquals("bananb", StringUtils.replaceLastOccurrence("a", "b", "banana"));
        assertEquals("banana", StringUtils.replaceLastOccurrence("x", "b", "banana"));
        // Outer spaces are trimmed and the dot becomes an underscore, while the inner space, slash
        // and question mark are kept.
        assertEquals("a_b /c?d", StringUtils.sanitizeString("  a.b /c?d "));
        assertNull(StringUtils.sanitizeString(null));
    }

    @Test
    void cookieValidation() {
        assertTrue(RequestValidationUtils.isValidCookie("session_id"));
        assertFalse(RequestValidationUtils.isValidCookie("bad name"));
        assertFalse(RequestValidationUtils.isValidCookie(null));
        // The pair "b c=2" does not make this header invalid, while an empty first pair "=" does.
        assertTrue(RequestValidationUtils.isValidCookieHeader("a=1; b c=2"));
        assertFalse(RequestValidationUtils.isValidCookieHeader("=; x y=1"));
        assertTrue(RequestValidationUtils.isValidCookieHeaders(List.of("a=1", "b=2")));
        assertFalse(RequestValidationUtils.isValidCookieHeaders(List.of("a=1", "=")));
        // An empty list of headers counts as invalid.
        assertFalse(RequestValidationUtils.isValidCookieHeaders(List.of()));
    }

    @Test
    void base64AndCopies() {
        // Output is unpadded: one byte gives two characters and the two UTF-8 bytes of "é" give
        // three, where padded Base64 would give four each.
        assertEquals("YQ", Base64Utils.encode("a"));
        assertEquals("w6k", Base64Utils.encode("é"));
        assertNull(Base64Utils.encode(null));

        List<MatcherDsl> matchers = List.of(new MatcherDsl("k", "equals", "v"));
        List<MatcherDsl> matcherCopy = CollectionUtils.getMatcherListCopy(matchers);
        // Changing the copy must leave the original matcher untouched, proving the elements are
        // copied and not shared.
        matcherCopy.get(0).setMatchingValue("changed");
        assertEquals("v", matchers.get(0).getMatchingValue());
        List<HttpHeader> headerCopy = CollectionUtils.getHttpHeaderListCopy(List.of(new HttpHeader("n", "v")));
        assertEquals(List.of(new HttpHeader("n", "v")), headerCopy);
        assertNull(CollectionUtils.getMatcherListCopy(null));
        assertNotSame(matchers.get(0), matcherCopy.get(0));
    }

    @Test
    void importCommandRendersARunnableCurlCommand() throws Exception {
        String curl = new ImportMarsFromVsesByCredentialCommand(42L, "t-1").toString();

        assertTrue(curl.startsWith("curl --request POST \\\n --url http://localhost:9090/vses/import"), curl);
        // Offset 8 is the length of "--data '", and dropping the last character removes the
        // closing quote.
        String data = curl.substring(curl.indexOf("--data '") + 8, curl.length() - 1);
        // FAIL_ON_TRAILING_TOKENS makes any text after the JSON value fail the parse, so the data
        // must be exactly one JSON object.
        JsonNode json = JsonUtils.getMapper().reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(data);
        assertEquals(42, json.get("importId").asInt());
        assertEquals("t-1", json.get("trackingId").asText());
        assertTrue(curl.endsWith("}'"));
    }

    @Test
    void resourceNotFoundMapsTo404() {
        // AnnotationUtils also searches superclasses and meta-annotations, so the status may be
        // declared anywhere in the exception's hierarchy.
        assertEquals(HttpStatus.NOT_FOUND,
                AnnotationUtils.findAnnotation(ResourceNotFoundException.class, ResponseStatus.class).value());
    }
}
