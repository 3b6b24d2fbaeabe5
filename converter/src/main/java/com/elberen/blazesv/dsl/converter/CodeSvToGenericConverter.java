/*
 * Converts CodeSV HTTP stub definitions, stored as JSON strings, to and from the generic
 * request/response DSL. Both constructors pass the static fromGenericDsl and fromCodeSvDsl to the
 * base class as its conversion functions. Each of these walks a list and converts one entry at a
 * time through convertSingleDslToGeneric or convertSingleDslToCodeSv. A single shared Gson
 * instance does all JSON parsing and writing, and accepts decides whether a string is a CodeSV
 * document by its "type" field.
 */
package com.elberen.blazesv.dsl.converter;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.dsl.converter.exception.DslContentException;
import com.elberen.blazesv.dsl.converter.utils.CodeSvDslUtils;
import com.elberen.blazesv.dsl.converter.utils.DslUtils;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.elberen.blazesv.entity.api.dto.dsl.RequestDsl;
import com.elberen.blazesv.entity.api.dto.dsl.ResponseDsl;
import com.elberen.blazesv.entity.api.dto.enums.DslType;
import com.ca.codesv.protocols.http.HttpHeader;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class CodeSvToGenericConverter extends Converter<List<GenericDsl>, List<String>> {

    /**
     * Value that accepts compares, case-sensitively, with the top-level "type" field of the JSON.
     */
    public static final String CODESV = "CODESV";

	private static final SimpleBlazeLogger logger = SimpleBlazeLoggerFactory
			.getLogger(CodeSvToGenericConverter.class);

    /**
     * Built once and shared by every conversion and by accepts; the CodeSV adapter factory is
     * registered so CodeSV types are handled by it both when parsing and when serializing.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new CodeSvTypeFactory())
            .create();

	public CodeSvToGenericConverter() {
		super(CodeSvToGenericConverter::fromGenericDsl,
				nativeDsl -> fromCodeSvDsl(nativeDsl, false));
	}

	/**
	 * Constructor for CodeSV Parser with verbosity parameter.
	 * 
	 * @param verbose
	 *            Preview mode or not
	 */
	public CodeSvToGenericConverter(boolean verbose) {
		super(CodeSvToGenericConverter::fromGenericDsl,
				nativeDsl -> fromCodeSvDsl(nativeDsl, verbose));
	}

	protected static List<GenericDsl> fromCodeSvDsl(List<String> codeSvDsls,
			boolean verbose) {
		// A LinkedHashSet keeps first-seen order but drops results that are equal under GenericDsl
		// equality, so three inputs whose first and third convert equally yield a two-element
		// list.
		Set<GenericDsl> parseResult = new LinkedHashSet<>();
		for (String codeSvDslAsString : codeSvDsls) {
			CodeSvDsl codeSvDsl;
            try {
                // Gson yields null for an empty input string, which convertSingleDslToGeneric then
                // rejects as an empty DSL.
                codeSvDsl = gson.fromJson(codeSvDslAsString, CodeSvDsl.class);
            } catch (JsonSyntaxException ex) {
                // The parse error is replaced by a fixed message, and the cause is not attached.
                throw new DslContentException("CodeSV dsl is not valid json.");
            }
			parseResult.add(convertSingleDslToGeneric(codeSvDsl));
		}

		return new ArrayList<>(parseResult);
	}

	protected static List<String> fromGenericDsl(List<GenericDsl> genericDsls) {
		Set<String> parseResult = new LinkedHashSet<>();
		for (GenericDsl genericDsl : genericDsls) {
			parseResult.add(gson.toJson(convertSingleDslToCodeSv(genericDsl),
                    CodeSvDsl.class));
		}
		return new ArrayList<>(parseResult);
	}

	/**
	 * Rejects a null DSL, request or response up front, then builds the request side before the
	 * response side.
	 */
	public static GenericDsl convertSingleDslToGeneric(CodeSvDsl codeSvDsl) {

		if (codeSvDsl == null) {
			throw new DslContentException("CodeSV dsl is empty.");
		}

		if (codeSvDsl.getRequest() == null) {
			throw new DslContentException("CodeSV request is empty.");
		}

		if (codeSvDsl.getResponse() == null) {
			throw new DslContentException("CodeSV response is empty.");
		}
		
		HttpRequestMessageMatcher codeSvRequest = codeSvDsl.getRequest();
		RequestDsl requestDsl = new RequestDsl();
		
		requestDsl.setMethod(CodeSvDslUtils.createCodeSvMethod(codeSvRequest));
		// When no method can be derived from the CodeSV matcher, the request matches any method.
		if (requestDsl.getMethod() == null) {
			requestDsl.setMethod("ANY");
		}
		
		requestDsl.setHost(codeSvDsl.getUrl());
		// The URL matcher is built with the CodeSV url as base, while the path below is rebuilt
		// with an empty base so that only the path portion is kept.
		requestDsl.setUrl(new MatcherDsl(CodeSvDslUtils.createCodeSvPath(codeSvRequest, codeSvDsl.getUrl())));
		
		if(requestDsl.getUrl() != null) {
			requestDsl.setPath(CodeSvDslUtils.createCodeSvPath(codeSvRequest, "").getMatchingValue());
			
			// For exact-URL matching, the query string is moved out of the URL into
			// query-parameter matchers.
			if("equals_url".equals(requestDsl.getUrl().getMatcherName())) {
				DslUtils.removeQueryFromUrlAndAddItToQueryMatcher(requestDsl);
			}
		}

	    String uri = requestDsl.getHost() + requestDsl.getPath();
	    if("matches_url".equals(requestDsl.getUrl().getMatcherName()) && DslUtils.createSafeUri(uri) == null) {
	        throw new DslContentException("Host name or path is not valid.");
	    }

		requestDsl.setCredentials(CodeSvDslUtils
				.createGenreicCredentials(codeSvRequest));

		requestDsl.getHeaders().addAll(CodeSvDslUtils
				.createGenreicHeaderMatchers(codeSvRequest));

		requestDsl.getCookies().addAll(CodeSvDslUtils
				.createGenreicCookiesMatchers(codeSvRequest));
		
		
		requestDsl.getQueryParams().addAll(CodeSvDslUtils
				.createGenreicQueryParamsMatchers(codeSvRequest));
		
		requestDsl.addBodyMatchers(CodeSvDslUtils
				.createGenreicBodyMatchers(codeSvRequest));
		
		
		HttpResponseMessageImpl codeSvResponse = codeSvDsl.getResponse();
        ResponseDsl responseDsl = new ResponseDsl();

        responseDsl.setBinary(codeSvResponse.isBinary());

        if (codeSvResponse.getHeaders() != null) {
            // Each CodeSV header is copied by name and value into the generic header type; when
            // the source has none, the response keeps its default headers.
            responseDsl.setHeaders(codeSvResponse.getHeaders().stream()
                    .map(h -> new com.elberen.blazesv.entity.api.dto.dsl.HttpHeader(h.getName(), h.getValue()))
                    .collect(Collectors.toList()));
        }

        responseDsl.setStatus(codeSvResponse.getStatus());
        responseDsl.setStatusMessage(CodeSvDslUtils.createGenericStatusMessage(codeSvResponse));

        // Binary bodies are stored Base64-encoded in the generic content, and text bodies are
        // copied as they are; convertSingleDslToCodeSv decodes them the same way.
        responseDsl.setContent(codeSvResponse.isBinary() ? Base64.getEncoder().encode(codeSvResponse.getBody()) : codeSvResponse.getBody());

        if (codeSvResponse.getBodyCharset() != null) {
            responseDsl.setCharset(codeSvResponse.getBodyCharset().toString());
        }

        return new GenericDsl(requestDsl, responseDsl);
	}
	
	protected static CodeSvDsl convertSingleDslToCodeSv(GenericDsl genericDsl) {
		// Request matchers and body matchers are both derived from the whole generic DSL.
		HttpRequestMessageMatcher requestMessageMatcher = new HttpRequestMessageMatcher(
				CodeSvDslUtils.createCodesvMatchers(genericDsl),
				CodeSvDslUtils.createCodeSvBodyMatchers(genericDsl),
				null);
		
		ResponseDsl genericResponseDsl = genericDsl.getResponseDsl();		
		List<HttpHeader> codeSvHeaders = new ArrayList<>();
		if (genericResponseDsl.getHeaders() != null) {
			codeSvHeaders = genericResponseDsl.getHeaders().stream()
					.map(h -> {
						HttpHeader httpHeader = new HttpHeader();
						httpHeader.setName(h.getName());
						httpHeader.setValue(h.getValue());
						
						return httpHeader;
					} )
					.collect(Collectors.toList());
		}
		
		// The generic charset must be set, since Charset.forName throws on null or unknown names.
		HttpResponseMessageImpl responseMessage = new HttpResponseMessageImpl(
				genericResponseDsl.getStatus(), codeSvHeaders,
				genericResponseDsl.isBinary() ? Base64.getDecoder().decode(genericResponseDsl.getContent()) : genericResponseDsl.getContent(),
                Charset.forName(genericResponseDsl.getCharset()), 0L,
				genericResponseDsl.isBinary(), false, false);
		
		// Protocol is fixed to HTTP, and method and host are taken straight from the generic
		// request.
		return new CodeSvDsl(requestMessageMatcher, responseMessage, "HTTP", 
				genericDsl.getRequestDsl().getMethod(), genericDsl.getRequestDsl().getHost());
	}

	public static CodeSvDsl convertSingleDslToCodeSvPrivateCloudSafe(GenericDsl genericDsl) {
		// Fills host and path on the passed request DSL from its URL matcher, changing the
		// caller's object, before the normal conversion runs.
		DslUtils.createHostAndPathFromUrlMatcher(genericDsl.getRequestDsl());

		return convertSingleDslToCodeSv(genericDsl);
	}

	@Override
	public boolean accepts(String dsl) {
		try {

            // Parsed to a tree only, so the type can be checked without binding the full CodeSV
            // model.
            JsonElement element = gson.fromJson(dsl, JsonElement.class);
			if(element == null){
				return false;
			}

            JsonObject jsonObj = element.getAsJsonObject();

			if (jsonObj.get("type") == null || !CODESV.equals(jsonObj.get("type").getAsString())) {
				return false;
			}

		} catch (Exception ex) {
			// Non-object JSON, a non-primitive type value or malformed input all throw here and
			// are treated as not accepted rather than as errors.
			logger.debug("Not applicable for CodeSV parser, skipping: {}", ex.getMessage());
			return false;
		}

		return true;
	}

	@Override
	public DslType getType() {
		return DslType.CODESV_DSL;
	}

    @Override
    public int getWeight() {
        return 4;
    }
}
