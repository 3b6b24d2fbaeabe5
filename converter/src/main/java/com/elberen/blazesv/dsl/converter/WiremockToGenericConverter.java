/*
 * Converts between WireMock stub-mapping JSON and the generic DSL in both directions. Native
 * strings are parsed with StubMapping.buildFrom and mapped by singleWiremockDslToGeneric, which
 * builds its matchers through WiremockDslUtils. Generic entries go through
 * singleGenericDslToWiremock and are serialised back with Json.writePrivate. Both list conversions
 * drop duplicates while keeping first-seen order. Response bodies pass through a magic-string
 * translation in each direction, and text bodies written back get the rest-double-curly
 * transformer.
 */
package com.elberen.blazesv.dsl.converter;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.dsl.converter.exception.DslContentException;
import com.elberen.blazesv.dsl.converter.utils.DslUtils;
import com.elberen.blazesv.dsl.converter.utils.WiremockDslUtils;
import com.elberen.blazesv.entity.api.dto.dsl.Credentials;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.dsl.RequestDsl;
import com.elberen.blazesv.entity.api.dto.dsl.ResponseDsl;
import com.elberen.blazesv.entity.api.dto.enums.DslType;
import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.common.Json;
import com.github.tomakehurst.wiremock.common.JsonException;
import com.github.tomakehurst.wiremock.http.HttpHeader;
import com.github.tomakehurst.wiremock.http.HttpHeaders;
import com.github.tomakehurst.wiremock.http.RequestMethod;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;
import com.github.tomakehurst.wiremock.matching.RequestPattern;
import com.github.tomakehurst.wiremock.matching.UrlPattern;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;
import com.github.tomakehurst.wiremock.verification.LoggedRequest;
import com.google.common.base.Strings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class WiremockToGenericConverter extends Converter<List<GenericDsl>, List<String>> {
    private static SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(WiremockToGenericConverter.class);

    public WiremockToGenericConverter() {
        // The generic-to-native function comes first and the native-to-generic function second, as
        // in the two-function constructor below.
        super(genericDsl -> fromGenericDsl(genericDsl), nativeDsl -> fromWiremockDsl(nativeDsl, false));
    }

    /**
     * The caller supplies both conversion directions in place of the static methods of this class.
     */
    public WiremockToGenericConverter(final Function<List<GenericDsl>, List<String>> fromGeneric
                    , final Function<List<String>, List<GenericDsl>> fromNative) {
        super(fromGeneric, fromNative);
    }

    public WiremockToGenericConverter(boolean verbose) {
        super(genericDsl -> fromGenericDsl(genericDsl), nativeDsl -> fromWiremockDsl(nativeDsl, verbose));
    }

    protected static List<GenericDsl> fromWiremockDsl(List<String> wiremockDsls, boolean verbose) {
        Set<GenericDsl> parseResult = new LinkedHashSet<>();
        // Each string is one stub mapping. Invalid JSON in any of them aborts the whole list with
        // DslContentException, while other exceptions from the mapping step propagate unchanged.
        for (String stubMappingAsString : wiremockDsls) {
            try {
                final StubMapping wiremockDsl = StubMapping.buildFrom(stubMappingAsString);
                parseResult.add(singleWiremockDslToGeneric(wiremockDsl));
            } catch (JsonException ex) {
                throw new DslContentException("Wiremock dsl is not valid.");
            }
        }
        return new ArrayList<>(parseResult);
    }

    protected static List<String> fromGenericDsl(List<GenericDsl> genericDsls) {
        Set<String> parseResult = new LinkedHashSet<>();
        for (GenericDsl genericDsl : genericDsls) {
            // Duplicates are detected on the serialised JSON text, so two generic entries that
            // produce identical stubs collapse into one string.
            parseResult.add(Json.writePrivate(singleGenericDslToWiremock(genericDsl)));
        }
        return new ArrayList<>(parseResult);
    }

    public static GenericDsl singleWiremockDslToGeneric(StubMapping wiremockDsl) {

        RequestDsl requestDsl = new RequestDsl();
        // The host is always empty for WireMock input; the path is derived from the URL matcher
        // instead.
        requestDsl.setHost("");

        requestDsl.setMethod(wiremockDsl.getRequest().getMethod().toString());
        requestDsl.setUrl(WiremockDslUtils.createGenericUrlMatcher(wiremockDsl));
        if(requestDsl.getUrl() != null) {
            // Query parameters embedded in the URL are moved into query matchers before the path
            // is taken from the remaining URL value.
            DslUtils.removeQueryFromUrlAndAddItToQueryMatcher(requestDsl);
            requestDsl.setPath(StringUtils.substringAfterLast(requestDsl.getUrl().getMatchingValue(), "http://localhost"));
        }
        requestDsl.getHeaders().addAll(WiremockDslUtils.createGenericHeadersMatchers(wiremockDsl));
        requestDsl.getQueryParams().addAll(WiremockDslUtils.createGenericQueryParamsMatchers(wiremockDsl));
        requestDsl.getCookies().addAll(WiremockDslUtils.createGenericCookiesMatchers(wiremockDsl));
        requestDsl.addBodyMatchers(WiremockDslUtils.createGenericBodyMatchers(wiremockDsl));
        if(wiremockDsl.getRequest().getBasicAuthCredentials() != null) {
            requestDsl.setCredentials(new Credentials(wiremockDsl.getRequest().getBasicAuthCredentials().username, wiremockDsl.getRequest().getBasicAuthCredentials().password));
        }

        ResponseDsl responseDsl = new ResponseDsl();
        ResponseDefinition wiremockResponse = wiremockDsl.getResponse();
        responseDsl.setStatus(wiremockResponse.getStatus());
        responseDsl.setStatusMessage(wiremockResponse.getStatusMessage());
        // A base64 body marks the response as binary, and the charset is fixed to UTF-8 whatever
        // the stub declares.
        responseDsl.setBinary(wiremockResponse.getBase64Body() != null);
        responseDsl.setCharset("UTF-8");
        byte[] responseBytes = null;
        // Body sources are tried in the order text body, base64 body, byte body, so a stub with
        // several keeps only the first. Base64 text is stored as its own UTF-8 bytes, not decoded.
        if(wiremockResponse.getBody() != null) {
            responseBytes = WiremockDslUtils.convertWiremockDslMagicStringsToGenericFormat(wiremockResponse.getBody()).getBytes(StandardCharsets.UTF_8);
        }
        else if(wiremockResponse.getBase64Body() != null && responseDsl.isBinary()) {
            responseBytes = wiremockResponse.getBase64Body().getBytes(StandardCharsets.UTF_8);
        }
        else if(wiremockResponse.getByteBody() != null) {
            responseBytes = WiremockDslUtils.convertWiremockDslMagicStringsToGenericFormat(wiremockResponse.getByteBody()).getBytes(StandardCharsets.UTF_8);
        }
        responseDsl.setContent(responseBytes);
        if(wiremockResponse.getHeaders() != null) {
            // Only the first value of each header is kept, after magic-string translation, so
            // multi-valued headers lose their other values.
            for (HttpHeader header : wiremockResponse.getHeaders().all()) {
                responseDsl.getHeaders()
                        .add(new com.elberen.blazesv.entity.api.dto.dsl.HttpHeader(header.key(), WiremockDslUtils.convertWiremockDslMagicStringsToGenericFormat(header.firstValue())));
            }
        }

        try{
            // prevent raising NPE in getProxyUrl
            wiremockDsl.getResponse().setOriginalRequest(new LoggedRequest("", null, null, null, null, null, false, null, null, null));
            // A proxy URL that is empty or the literal text "null" is not copied. Any runtime
            // failure here is only logged and leaves the proxy unset.
            if(!Strings.isNullOrEmpty(wiremockDsl.getResponse().getProxyUrl()) && !"null".equals(wiremockDsl.getResponse().getProxyUrl())) {
                responseDsl.setProxyUrl(wiremockDsl.getResponse().getProxyUrl());
            }
        }catch(RuntimeException e){
            logger.debug("Failed parsing proxy url:", e);
        }

        GenericDsl genericDsl = new GenericDsl(requestDsl, responseDsl);
        if(wiremockDsl.getId() != null) {
            genericDsl.setNativeId(wiremockDsl.getId().toString());
        }
        // The stub's insertion index becomes the priority, and singleGenericDslToWiremock writes
        // it back the same way, so ordering survives a round trip.
        genericDsl.setPriority(wiremockDsl.getInsertionIndex());

        return genericDsl;
    }

    public static StubMapping singleGenericDslToWiremockPrivateCloudSafe(GenericDsl genericDsl) {
        // Host and path are filled from the URL matcher first, because the plain conversion builds
        // the URL pattern from the path rather than from the URL value.
        DslUtils.createHostAndPathFromUrlMatcher(genericDsl.getRequestDsl());
        return singleGenericDslToWiremock(genericDsl);
    }

    protected static StubMapping singleGenericDslToWiremock(GenericDsl genericDsl) {
        if (genericDsl == null){
            throw new DslContentException("Generic dsl is empty or null");
        }
        if (genericDsl.getRequestDsl() == null){
            throw new DslContentException("Generic request is empty or null");
        }
        if  (genericDsl.getResponseDsl() == null){
            throw new DslContentException("Generic response is empty or null");
        }

        StubMapping wiremockStub = new StubMapping();
        // A native id must be a UUID string, otherwise UUID.fromString throws
        // IllegalArgumentException; id and uuid get the same value.
        if (genericDsl.getNativeId() != null) {
            wiremockStub.setId(UUID.fromString(genericDsl.getNativeId()));
            wiremockStub.setUuid(UUID.fromString(genericDsl.getNativeId()));
        }

        wiremockStub.setInsertionIndex(genericDsl.getPriority());
        RequestDsl requestDsl = genericDsl.getRequestDsl();
        UrlPattern urlPattern = null;
        if (requestDsl.getUrl() != null) {
            // The URL pattern is built from the matcher name and the request path, not from the
            // URL matcher's own value.
            urlPattern = WiremockDslUtils.createWiremockUrlMatcher(requestDsl.getUrl().getMatcherName(), requestDsl.getPath());
        }
        // The null positional arguments leave those parts of the pattern unset. Method, headers,
        // query, cookies, credentials and body come from the generic request.
        RequestPattern wiremockRequest = new RequestPattern(
                null,
                null,
                null,
                urlPattern,
                RequestMethod.fromString(requestDsl.getMethod()),
                WiremockDslUtils.createWiremockMultiValuePatterns(requestDsl.getHeaders()),
                WiremockDslUtils.createWiremockMultiValuePatterns(requestDsl.getQueryParams()),
                WiremockDslUtils.createWiremockStringValuePatternMatchers(requestDsl.getCookies()),
                WiremockDslUtils.toWireMockCredentials(requestDsl.getCredentials()),
                WiremockDslUtils.createWiremockContentPatternMatchers(requestDsl.getBodyMatchers()),
                null,
                null,
                null
        );

        wiremockStub.setRequest(wiremockRequest);

        ResponseDsl responseDsl = genericDsl.getResponseDsl();
        ResponseDefinitionBuilder responseDefinitionBuilder = new ResponseDefinitionBuilder();
        responseDefinitionBuilder.withStatus(responseDsl.getStatus())
                .withStatusMessage(responseDsl.getStatusMessage());

        // The second argument tells the header helper whether the body is text; a null result adds
        // no headers.
        HttpHeaders headers = WiremockDslUtils.createWiremockHeaders(responseDsl.getHeaders(), !responseDsl.isBinary());
        if (headers != null) {
            responseDefinitionBuilder.withHeaders(headers);
        }
        if (!Strings.isNullOrEmpty(responseDsl.getProxyUrl())) {
            responseDefinitionBuilder.proxiedFrom(responseDsl.getProxyUrl());
        }
        // Missing or zero-length content produces a stub with no body and no transformer.
        if (responseDsl.getContent() != null && responseDsl.getContent().length > 0) {
            if (responseDsl.isBinary()) {
                // Binary content is expected to already be base64 text, matching how
                // singleWiremockDslToGeneric stores base64 bodies.
                responseDefinitionBuilder.withBase64Body(new String(responseDsl.getContent(), StandardCharsets.UTF_8));
            } else {
                responseDefinitionBuilder.withBody(WiremockDslUtils.convertGenericDslMagicStringsToWireMockFormat(new String(responseDsl.getContent(), StandardCharsets.UTF_8)));
                // Only text bodies get the rest-double-curly transformer; binary bodies are sent
                // without it.
                responseDefinitionBuilder.withTransformers("rest-double-curly");
            }
        }

        wiremockStub.setResponse(responseDefinitionBuilder.build());

        return wiremockStub;
    }

    @Override
    public boolean accepts(String dsl) {
        if (dsl != null) {
            try {
                StubMapping stubMapping = StubMapping.buildFrom(dsl);
                // A mapping with no request, or one equal to the match-anything pattern, is not
                // claimed as WireMock. Any parse failure also returns false.
                if (stubMapping.getRequest() == null || stubMapping.getRequest().equals(RequestPattern.ANYTHING)) {
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                logger.debug("Not applicable for Wiremock dsl parser, skipping: {}", e.getMessage());
                return false;
            }
        }
        return false;
    }

    @Override
    public DslType getType() {
        return DslType.WIREMOCK_DSL;
    }

    @Override
    public int getWeight() {
        return 5;
    }
}
