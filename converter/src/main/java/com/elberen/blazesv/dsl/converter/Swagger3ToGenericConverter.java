/*
 * Turns OpenAPI 3 specifications, given either as a file or bundle path or as raw text, into
 * generic request/response DSL entries. fromSwagger3Dsl parses each input with OpenAPIV3Parser,
 * and convertSingleSwagger3DslToGeneric walks every path, every HTTP method and every applicable
 * server down to createDslForSwaggerOperation. That method builds a request matcher (URL, required
 * parameters, request Content-Type) and crosses it with every response variant from
 * parseSwaggerOperationForResponses, whose bodies come from named examples, a schema example or a
 * schema-generated example. accepts and check let the surrounding converter framework probe
 * whether an input or file is OpenAPI 3 content.
 */
package com.elberen.blazesv.dsl.converter;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.dsl.converter.exception.DslContentException;
import com.elberen.blazesv.dsl.converter.utils.DslUtils;
import com.elberen.blazesv.dsl.converter.utils.FileUtils;
import com.elberen.blazesv.dsl.converter.utils.RegexExpressions;
import com.elberen.blazesv.dsl.converter.utils.Swagger3ExampleUtils;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.dsl.HttpHeader;
import com.elberen.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.elberen.blazesv.entity.api.dto.dsl.RequestDsl;
import com.elberen.blazesv.entity.api.dto.dsl.ResponseDsl;
import com.elberen.blazesv.entity.api.dto.enums.DslType;
import com.google.common.collect.ImmutableMap;

import io.swagger.oas.inflector.examples.ExampleBuilder;
import io.swagger.oas.inflector.examples.XmlExampleSerializer;
import io.swagger.oas.inflector.examples.models.Example;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.CookieParameter;
import io.swagger.v3.oas.models.parameters.HeaderParameter;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.PathParameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.servers.ServerVariable;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Converter implementation for conversions with Swagger 3.x DSLs to and from Generic DSLs
 */
public class Swagger3ToGenericConverter extends Converter<List<GenericDsl>, List<String>> implements FileChecker {
    private static final SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(Swagger3ToGenericConverter.class);
    public static final String HTTP_SCHEMA = "http://";
    /**
     * One shared serializer, used only for application/xml response bodies.
     */
    private static final XmlExampleSerializer xmlExampleSerializer = new XmlExampleSerializer();
    private static final String COMPONENT_SCHEMA_PREFIX = "/";
    /**
     * Header name used both to tag response content types and to find them again when deriving the
     * request Accept matcher.
     */
    private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";

    /**
     * Maps the OpenAPI status range keys to the lowest code of the range, so "4XX" becomes 400.
     * Lookup is exact, so a lower-case key such as "4xx" is not found and that response is
     * skipped.
     */
    private static final Map<String, Integer> RANGE_CODES =
            ImmutableMap.of("1XX", 100, "2XX", 200, "3XX", 300, "4XX", 400, "5XX", 500);

    /**
     * Hands the superclass the two conversion directions; the parse direction runs with verbose
     * set to false.
     */
    public Swagger3ToGenericConverter() {
        super(Swagger3ToGenericConverter::toSwaggerApi, nativeDsl -> fromSwagger3Dsl(nativeDsl, false));
    }

    /**
     * Same as the default constructor, but the given verbose flag is passed on to fromSwagger3Dsl.
     */
    public Swagger3ToGenericConverter(boolean verbose) {
        super(Swagger3ToGenericConverter::toSwaggerApi, nativeDsl -> fromSwagger3Dsl(nativeDsl, verbose));
    }

    protected static List<String> toSwaggerApi(List<GenericDsl> genericDsls) {
        // yet to be implemented
        return null;
    }

    /**
     * Each input string is first tried as a filesystem location, and text that does not resolve to
     * a main spec file is parsed as spec content. Results go into a LinkedHashSet, so entries that
     * are equal across inputs are kept once, in first-seen order.
     */
    protected static List<GenericDsl> fromSwagger3Dsl(List<String> swagger3Dsls, boolean verbose) {
        Set<GenericDsl> parseResult = new LinkedHashSet<>();

        for (String swagger3DslAsString : swagger3Dsls) {
            Path indexFilePath = FileUtils.getMainSwaggerFilePath(Paths.get(swagger3DslAsString));

            if (indexFilePath != null) { // If bundle or one file
                ParseOptions parseOptions = new ParseOptions();
                // Resolve mode makes the parser follow $ref links, which is what lets a multi-file
                // bundle be read from its main file.
                parseOptions.setResolve(true);
                OpenAPI openApi = new OpenAPIV3Parser().readLocation(indexFilePath.toString(), null, parseOptions)
            		.getOpenAPI();
                parseResult.addAll(convertSingleSwagger3DslToGeneric(openApi));
            } else { // if text was passed
                // A text that cannot be parsed gives no OpenAPI model, and
                // convertSingleSwagger3DslToGeneric then rejects it with a DslContentException
                // instead of returning nothing.
                OpenAPI openApi = new OpenAPIV3Parser().readContents(swagger3DslAsString).getOpenAPI();
                parseResult.addAll(convertSingleSwagger3DslToGeneric(openApi));
            }
        }

        return new ArrayList<>(parseResult);
    }

    /**
     * Fails fast on a missing model or on a spec with no paths, so an unusable spec raises
     * DslContentException rather than yielding an empty list. Otherwise the path entries are
     * converted in map order and concatenated.
     */
    protected static List<GenericDsl> convertSingleSwagger3DslToGeneric(OpenAPI swaggerApi) {
        if (swaggerApi == null) {
            throw new DslContentException("Swagger specification is empty.");
        }
        if (swaggerApi.getPaths() == null || swaggerApi.getPaths().isEmpty()) {
            throw new DslContentException("Swagger specification has no paths.");
        }

        List<GenericDsl> parseResult = new ArrayList<>();

        for (Map.Entry<String, PathItem> pathItem : swaggerApi.getPaths().entrySet()) {
            parseResult.addAll(parseSingleSwaggerPath(pathItem.getKey(), pathItem.getValue(), swaggerApi));
        }
        return parseResult;
    }

    /**
     * All eight HTTP methods are tried for every path. A method the path does not define passes a
     * null operation, which createDslForSwaggerOperation turns into an empty list.
     */
    private static List<GenericDsl> parseSingleSwaggerPath(String pathUrl, PathItem pathItem, OpenAPI swaggerApi) {
        List<GenericDsl> pathDsls = new ArrayList<>();
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem, swaggerApi, pathItem.getGet(), "GET"));
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem, swaggerApi, pathItem.getPost(), "POST"));
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem, swaggerApi, pathItem.getPut(), "PUT"));
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem, swaggerApi, pathItem.getDelete(), "DELETE"));
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem, swaggerApi, pathItem.getPatch(), "PATCH"));
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem, swaggerApi, pathItem.getOptions(), "OPTIONS"));
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem, swaggerApi, pathItem.getHead(), "HEAD"));
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem, swaggerApi, pathItem.getTrace(), "TRACE"));
        return pathDsls;
    }

    /**
     * Picks the servers that apply to one operation by precedence: operation-level servers first,
     * then path-level, then the top-level list. One set of entries is produced per server. If the
     * chosen level is the top level and it has no list, the operation yields nothing.
     */
    private static List<GenericDsl> parseSwaggerPathOperation(String pathUrl, PathItem pathItem, OpenAPI swaggerApi, Operation operation, String method) {
        List<GenericDsl> serverPathDsls = new ArrayList<>();

        if (operation != null && operation.getServers() != null && !operation.getServers().isEmpty()) {
            for (Server server : operation.getServers()) {
                serverPathDsls.addAll(parseSwaggerElementForServer(operation, method, server, pathUrl, swaggerApi));
            }

        } else if (pathItem != null && pathItem.getServers() != null && !pathItem.getServers().isEmpty()) {
            for (Server server : pathItem.getServers()) {
                serverPathDsls.addAll(parseSwaggerElementForServer(operation, method, server, pathUrl, swaggerApi));
            }

        } else {
            if (swaggerApi.getServers() != null) {
                for (Server server : swaggerApi.getServers()) {
                    serverPathDsls.addAll(parseSwaggerElementForServer(operation, method, server, pathUrl, swaggerApi));
                }
            }
        }

        return serverPathDsls;
    }

    private static List<GenericDsl> parseSwaggerElementForServer(Operation operation, String method, Server server, String pathUrl, OpenAPI swaggerApi) {
        if (server == null) return Collections.emptyList();
        String urlToProcess = server.getUrl();

        if (server.getUrl() == null || "/".equals(server.getUrl())) {
            urlToProcess = HTTP_SCHEMA + "localhost";
        }
        else if (server.getUrl() != null && server.getUrl().startsWith("/")) {
            urlToProcess = HTTP_SCHEMA + "localhost" + server.getUrl();
        }

        if (urlToProcess.endsWith("/") && (pathUrl != null) && pathUrl.length() >= 1) {
            // first element simply contains "/" and cannot be considered for the host
            urlToProcess += pathUrl.substring(1);
        } else {
            urlToProcess += pathUrl;
        }

        List<GenericDsl> dsls = new ArrayList<>();

        if (server.getUrl() != null && server.getUrl().contains("{") && server.getUrl().contains("}")) {
            if (server.getVariables() != null) {
                for (Map.Entry<String, ServerVariable> serverVariable : server.getVariables().entrySet()) {
                    String value = serverVariable.getValue().getDefault();
                    urlToProcess = urlToProcess.replace("{" + serverVariable.getKey() + "}", value);
                }
            }
            dsls.addAll(createDslForSwaggerOperation(urlToProcess, operation, method, swaggerApi));

        } else {
            dsls.addAll(createDslForSwaggerOperation(urlToProcess, operation, method, swaggerApi));
        }

        return dsls;
    }

    /**
     * Builds the request side for one operation and URL, then pairs it with every parsed response.
     * A null operation yields an empty list, so methods a path does not define add nothing.
     */
    private static List<GenericDsl> createDslForSwaggerOperation(String swaggerUrl, Operation operation, String method, OpenAPI swaggerApi) {
        if (operation == null) return Collections.emptyList();

        // handle request
        RequestDsl requestDsl = new RequestDsl();
        requestDsl.setMethod(method);

        if (!swaggerUrl.contains("://")) {
            swaggerUrl = HTTP_SCHEMA + swaggerUrl;
        }
        if (swaggerUrl.startsWith("ws://")) {
            swaggerUrl = HTTP_SCHEMA + swaggerUrl.substring("ws://".length());
        }
        if (swaggerUrl.startsWith("wss://")) {
            swaggerUrl = HTTP_SCHEMA + swaggerUrl.substring("wss://".length());
        }
        // A URL that DslUtils.createSafeUri cannot turn into a URI aborts the whole conversion
        // with DslContentException.
        URI uri = DslUtils.createSafeUri(swaggerUrl);
        if (uri == null) {
            throw new DslContentException("Swagger path has invalid url.");
        }

        // The host keeps scheme and port but no path. getPort returns -1 when no port is written,
        // in which case the ":port" part is omitted.
        String fullHostName = uri.getScheme() + "://" + uri.getHost();
        if (uri.getPort() != -1) {
            fullHostName += ":" + uri.getPort();
        }

        requestDsl.setHost(fullHostName);
        if (uri.getPath() != null) {
            fullHostName += uri.getPath();
        }
        requestDsl.setPath(uri.getPath());

        if (fullHostName.contains("{") || fullHostName.contains("}")) {
            requestDsl.setUrl(new MatcherDsl("url", "matches_url", convertSwaggerUrlWithPathVarsToRegex(fullHostName)));
        } else {
            requestDsl.setUrl(new MatcherDsl("url", "equals_url", fullHostName));
        }

        String args = uri.getQuery();

        // The literal query string from the server URL becomes equals matchers. A pair without "="
        // or with an empty value is dropped, and "a=b=c" keeps "b=c" as the value.
        if (args != null) {
            String[] params = args.split("&");

            for (String param : params) {
                String[] nameValue = param.split("=", 2);

                if (nameValue.length > 1 && !nameValue[1].isEmpty()) {
                    String name = nameValue[0];
                    String value = nameValue[1];
                    requestDsl.getQueryParams().add(new MatcherDsl(name, "equals", value));
                }
            }
        }

        // Only required parameters become matchers, and path parameters are excluded because the
        // URL regex already covers them. Header parameters that isFilteredHeader rejects are left
        // out. Each kept parameter accepts any value (see createFromSwaggerParameter).
        if (operation.getParameters() != null) {
            for (Parameter swaggerRequestParameter : operation.getParameters()) {
                if (!(swaggerRequestParameter instanceof PathParameter) && Boolean.TRUE.equals(swaggerRequestParameter.getRequired())) {
                    if (swaggerRequestParameter instanceof HeaderParameter) {
                        if (!isFilteredHeader(swaggerRequestParameter.getName())) {
                            requestDsl.getHeaders().add(createFromSwaggerParameter(swaggerRequestParameter));
                        }
                    } else if (swaggerRequestParameter instanceof CookieParameter)
                        requestDsl.getCookies().add(createFromSwaggerParameter(swaggerRequestParameter));
                    else if (swaggerRequestParameter instanceof QueryParameter)
                        requestDsl.getQueryParams().add(createFromSwaggerParameter(swaggerRequestParameter));
                }
            }
        }

        // When the operation requires a request body, one request variant is made per declared
        // body content type, each carrying one Content-Type matcher. Otherwise the single base
        // request is used.
        List<GenericDsl> pathDslsWithoutResponses = new ArrayList<>();

        List<MatcherDsl> supportedContentTypes = parseSwaggerOperationForContentTypeHeader(operation);
        if (supportedContentTypes != null && !supportedContentTypes.isEmpty()) {
            for (MatcherDsl contentTypeMatcher : supportedContentTypes) {
                RequestDsl reqDsl = new RequestDsl(requestDsl);
                reqDsl.getHeaders().add(contentTypeMatcher);
                pathDslsWithoutResponses.add(new GenericDsl(reqDsl, null));
            }
        } else {
            pathDslsWithoutResponses.add(new GenericDsl(requestDsl, null));
        }

        List<ResponseDsl> operationResponses = parseSwaggerOperationForResponses(operation, swaggerApi);

        List<GenericDsl> parsedDsls = new ArrayList<>();

        // Forms the cross product of request variants and responses. For example, 2 body content
        // types and 3 responses give 6 entries. An operation with no parsable responses therefore
        // yields no entries at all. When a response declares a Content-Type, the paired request
        // also gets an Accept matcher with that value.
        for (GenericDsl genericDsl : pathDslsWithoutResponses) {
            for (ResponseDsl responseDsl : operationResponses) {
                RequestDsl clonedRequest = new RequestDsl(genericDsl.getRequestDsl());
                ResponseDsl clonedResponse = new ResponseDsl(responseDsl);

                HttpHeader responseContentTypeHeader = clonedResponse.getHeaders().stream()
                    .filter(h -> CONTENT_TYPE_HEADER_NAME.equals(h.getName()))
                    .collect(DslUtils.collectionToSingleValue());
                if (responseContentTypeHeader != null) {
                    clonedRequest.getHeaders().add(new MatcherDsl("Accept", "equals", responseContentTypeHeader.getValue()));
                }

                // The stored response is built from the parsed responseDsl, not from
                // clonedResponse, which is only used to look up the Content-Type.
                parsedDsls.add(new GenericDsl(clonedRequest, new ResponseDsl(responseDsl)));
            }
        }
        return parsedDsls;
    }

    private static List<MatcherDsl> parseSwaggerOperationForContentTypeHeader(Operation operation) {
        List<MatcherDsl> contentHeaderMatchers = new ArrayList<>();

        // Add supported content types expected by the method if exists and required to perform the swagger operation
        RequestBody requestBody = operation.getRequestBody();

        if (requestBody != null && requestBody.getRequired() != null && requestBody.getRequired() && requestBody.getContent() != null) {
            for (String contentType : requestBody.getContent().keySet()) {
                MatcherDsl contentTypeHeaderMatcher;
                if (contentType.contains("*")) {
                    contentTypeHeaderMatcher = new MatcherDsl("Content-Type", "matches", RegexExpressions.createSwaggerRegex(contentType));
                } else {
                    contentTypeHeaderMatcher = new MatcherDsl("Content-Type", "equals", contentType);
                }
                contentHeaderMatchers.add(contentTypeHeaderMatcher);
            }
        }

        return contentHeaderMatchers;
    }

    /**
     * Turns each response entry of an operation into one or more ResponseDsl values, each carrying
     * status, headers and, where obtainable, a body. The caller pairs every one of them with every
     * request variant.
     */
    private static List<ResponseDsl> parseSwaggerOperationForResponses(Operation operation, OpenAPI swaggerApi) {
        List<ResponseDsl> responseDsls = new ArrayList<>();
        if (operation == null) return responseDsls;

        if (operation.getResponses() != null){
            for (Map.Entry<String, ApiResponse> responseEntry : operation.getResponses().entrySet()) {
                ApiResponse swaggerResponse = responseEntry.getValue();
                ResponseDsl response = new ResponseDsl();

                int swaggerResponseCode;
                try {
                    // Numeric keys are used as is, and range keys go through RANGE_CODES. So "404"
                    // gives 404, "5XX" gives 500, and "default" is skipped entirely.
                    swaggerResponseCode = Integer.parseInt(responseEntry.getKey());
                } catch (NumberFormatException e) {
                    if (RANGE_CODES.keySet().contains(responseEntry.getKey())) {
                        swaggerResponseCode = RANGE_CODES.get(responseEntry.getKey());
                    } else {
                        continue; // Skip this response
                    }
                }
                response.setStatus(swaggerResponseCode);

                if (swaggerResponse.getHeaders() != null) {
                    for (Map.Entry<String, Header> headerEntry: swaggerResponse.getHeaders().entrySet()) {

                        // Each response header gets a value generated from its schema by
                        // ExampleBuilder, with component schemas passed so that references can be
                        // followed. A header entry with no definition gets an empty string.
                        String headerValue = "";
                        if (headerEntry.getValue() != null) {
                            Schema headerSchema = headerEntry.getValue().getSchema();
                            Map<String, Schema> schemas = null;
                            if (swaggerApi.getComponents() != null) {
                                schemas = swaggerApi.getComponents().getSchemas();
                            }
                            Example headerExample = ExampleBuilder.fromSchema(headerSchema, schemas);
                            Swagger3ExampleUtils.preProcessExampleValues(headerExample, headerSchema);

                            headerValue = Swagger3ExampleUtils.asStringValue(headerExample);
                        }

                        response.getHeaders().add((new HttpHeader(headerEntry.getKey(), headerValue)));
                    }
                }

                // Each content type, and each of its named examples, yields its own response copy.
                // Body priority is: named examples first, then the schema example, then a body
                // generated from the schema. A response with no content map is kept once, with status
                // and headers only.
                if (swaggerResponse.getContent() != null) {
                    for (String contentType: swaggerResponse.getContent().keySet()) {
                        // A fresh copy per content type keeps the Content-Type header and body of
                        // one media type out of the others.
                        ResponseDsl responseWithContentTypeHeader = new ResponseDsl(response);

                        // Wildcard media types get no Content-Type header, so the paired request
                        // also gets no Accept matcher.
                        if(!contentType.contains("*")) {
                            responseWithContentTypeHeader.getHeaders().add(new HttpHeader(CONTENT_TYPE_HEADER_NAME, contentType));
                        }

                        if (swaggerResponse.getContent().get(contentType) != null) {
                            // Named examples each become a separate response. Before a body is
                            // overwritten, a body set by the previous example is saved as its own
                            // copy, and the last example is added after the branch. So three
                            // examples give three responses.
                            if (swaggerResponse.getContent().get(contentType).getExamples() != null && !(swaggerResponse.getContent().get(contentType).getExamples().isEmpty())) {
                                for (Map.Entry<String, io.swagger.v3.oas.models.examples.Example> exampleEntry : swaggerResponse.getContent().get(contentType).getExamples().entrySet()) {
                                    io.swagger.v3.oas.models.examples.Example example  = exampleEntry.getValue();
                                    if (responseWithContentTypeHeader.getContent() != null) {
                                        responseDsls.add(new ResponseDsl(responseWithContentTypeHeader));
                                    }
                                    responseWithContentTypeHeader.setContent(example.getValue().toString().getBytes(StandardCharsets.UTF_8));
                                }
                            } else if (swaggerResponse.getContent().get(contentType).getSchema() != null && swaggerResponse.getContent().get(contentType).getSchema().getExample() != null) {
                                Object example = swaggerResponse.getContent().get(contentType).getSchema().getExample();
                                responseWithContentTypeHeader.setContent(example.toString().getBytes(StandardCharsets.UTF_8));
                            } else {
                                // A generated body is only attempted when the spec defines
                                // component schemas; otherwise this response keeps no body.
                                if (swaggerApi.getComponents() != null && swaggerApi.getComponents().getSchemas() != null) {
                                    Schema responseSchema = swaggerResponse.getContent().get(contentType).getSchema();
                                    String schemaName = responseSchema != null ? responseSchema.getName() : null;

                                    //Check if the reference schema (for example in the case of swagger bundle (multiple file resources))
                                    if (schemaName == null && responseSchema != null && responseSchema.get$ref() != null) {
                                        schemaName = responseSchema.get$ref();
                                        if (schemaName.contains("/")) {
                                            String[] segments = schemaName.split("/");
                                            if (segments.length > 0) {
                                                schemaName = segments[segments.length-1];
                                                //Remove the extension of the file
                                                if (schemaName != null) {
                                                    if (schemaName.contains(".yaml")) {
                                                        schemaName = schemaName.split(".yaml")[0];
                                                    } else if (schemaName.contains(".json")) {
                                                        schemaName = schemaName.split(".json")[0];
                                                    }
                                                }

                                                //Check existence of the schema
                                                if (swaggerApi.getComponents().getSchemas().get(schemaName) != null) {
                                                    responseSchema = swaggerApi.getComponents().getSchemas().get(schemaName);
                                                }
                                            }
                                        }
                                    }

                                    // Component schemas are known to be non-null here, which
                                    // buildResponseBySwaggerSchema relies on.
                                    responseWithContentTypeHeader.setContent(buildResponseBySwaggerSchema(contentType, responseSchema, swaggerApi).getBytes(StandardCharsets.UTF_8));
                                }
                            }
                        }
                        responseDsls.add(responseWithContentTypeHeader);
                    }
                }
                else {
                    // A response without a content map is kept once, with status and headers only.
                    responseDsls.add(response);
                }

            }
        }

        return responseDsls;
    }

    /**
     * A parameter matcher only names the parameter; its value pattern ".*" accepts any value.
     */
    private static MatcherDsl createFromSwaggerParameter(Parameter parameter) {
        return new MatcherDsl(parameter.getName(), "matches", ".*");
    }

    /**
     * Replaces every "{name}" template with a one-segment regex "[^/]+". For example,
     * "/users/{uid}/orders/{oid}" becomes "/users/[^/]+/orders/[^/]+".
     */
    private static String convertSwaggerUrlWithPathVarsToRegex(String url) {
        if (url == null) return url;

        String[] pathVariables = StringUtils.substringsBetween(url, "{", "}");
        for (String pathVariable : pathVariables) {
            url = url.replace("{" + pathVariable + "}", "[^/]+");
        }

        return url;
    }

    /**
     * Generates a response body from a schema and formats it according to the media type. The
     * content type must equal one of the listed strings exactly, so "application/json;
     * charset=utf-8" or any unlisted type gives an empty body, as does a null schema. The spec
     * must have components, which the only caller checks first.
     */
    private static String buildResponseBySwaggerSchema(String contentType, Schema schema, OpenAPI swaggerApi) {
        if (schema == null) return "";

        Example example = ExampleBuilder.fromSchema(schema, swaggerApi.getComponents().getSchemas());
        Swagger3ExampleUtils.preProcessExampleValues(example, schema);

        switch (contentType) {
            case "application/json":
                if (example != null) return Swagger3ExampleUtils.asJsonValue(example).toString();
                break;

            case "text/plain":
            case "text/html":
            case "text/plain; charset=utf-8":
                if (example != null) return Swagger3ExampleUtils.asStringValue(example);
                break;

            // The form body is the URL-encoded string form of the example. If UTF-8 encoding is
            // reported unsupported, the raw string form is returned instead.
            case "application/x-www-form-urlencoded":
                if (example != null) {
                    try {
                        return URLEncoder.encode(Swagger3ExampleUtils.asStringValue(example), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        logger.debug("UTF-8 encoding is not supported {}", e.getMessage());
                    }
                }
                return Swagger3ExampleUtils.asStringValue(example);

            case "application/xml":
                return xmlExampleSerializer.serialize(example);
        }

        return "";
    }

    /**
     * An existing file or directory is accepted only if it is a zipped OpenAPI 3 bundle, and it is
     * not parsed as text. Any other string, or one whose file probe throws, is parsed as spec
     * content. Parser exceptions count as not accepted.
     */
    @Override
    public boolean accepts(String dslOrPath) {
        try {
            File file = new File(dslOrPath);
            if (file.exists()) {
                return isZippedSwagger3Bundle(Paths.get(dslOrPath));
            }
        } catch (Exception e) {
            // not a usable path, fall back to parsing it as content
        }
        try {
            OpenAPI openApi = new OpenAPIV3Parser().readContents(dslOrPath).getOpenAPI();
            return openApi != null;
        } catch (Exception e) {
            logger.debug("Cannot read swagger3 content {}", e.getMessage());
            return false;
        }
    }

    @Override
    public DslType getType() {
        return DslType.SWAGGER3_DSL;
    }

    @Override
    public int getWeight() {
        return 1;
    }

    /**
     * Parses the file with default options, without resolving references, and accepts it when the
     * parser yields a model. Exceptions are logged at debug level and treated as not applicable.
     */
    @Override
    public boolean check(Path file) {
        try {
            OpenAPI openApi = new OpenAPIV3Parser().readLocation(file.toString(), null, new ParseOptions()).getOpenAPI();
            return openApi != null;
        } catch (Exception e) {
          logger.debug("Not applicable for Swagger3 parser, skipping, {}", e.getMessage());
        }
        return false;
    }

    public static boolean isZippedSwagger3Bundle(Path dir) {
        // Passes a new converter instance, which implements FileChecker, to
        // FileUtils.isZippedSwaggerBundle for the check.
        return FileUtils.isZippedSwaggerBundle(dir, new Swagger3ToGenericConverter());
    }
}
