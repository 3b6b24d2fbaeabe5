/*
 * Turns Swagger 2 specifications into generic request/response DSL entries, and tells whether a
 * string or file can be read as such a specification. Each input string is resolved to a main spec
 * file or parsed as spec text, then every path's operations become request DSLs with host, path,
 * URL, query, header and cookie matchers. A request is split into one copy per consumed content
 * type, and each copy is paired with every response variant built from numeric status codes and
 * produced mime types. The accepts and check methods only test whether SwaggerParser returns a
 * model, or whether an existing path is a zipped bundle.
 */
package com.elberen.blazesv.dsl.converter;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.dsl.converter.exception.DslContentException;
import com.elberen.blazesv.dsl.converter.utils.DslUtils;
import com.elberen.blazesv.dsl.converter.utils.FileUtils;
import com.elberen.blazesv.dsl.converter.utils.Swagger2ExampleUtils;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.dsl.HttpHeader;
import com.elberen.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.elberen.blazesv.entity.api.dto.dsl.RequestDsl;
import com.elberen.blazesv.entity.api.dto.dsl.ResponseDsl;
import com.elberen.blazesv.entity.api.dto.enums.DslType;

import io.swagger.inflector.examples.ExampleBuilder;
import io.swagger.inflector.examples.XmlExampleSerializer;
import io.swagger.inflector.examples.models.Example;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.CookieParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.Property;
import io.swagger.models.utils.PropertyModelConverter;
import io.swagger.parser.SwaggerParser;
import io.swagger.util.Json;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Swagger2ToGenericConverter extends Converter<List<GenericDsl>, List<String>> implements FileChecker {

    public static final String HTTPS = "HTTPS";
    public static final String HTTP_SCHEMA = "http://";
    /**
     * Used as the default response mime type when neither the spec nor the operation declares
     * produces, and as a switch label when rendering examples.
     */
    public static final String JSON_HEADER = "application/json";
    /**
     * Matched only as an exact string in stringifySwagger2Example; other spellings of the charset
     * fall to the default branch there.
     */
    public static final String JSON_UTF8_HEADER = "application/json; charset=utf-8";
    private static final SimpleBlazeLogger logger = SimpleBlazeLoggerFactory
            .getLogger(Swagger2ToGenericConverter.class);
    /**
     * One serializer is shared by every call that renders an application/xml response body.
     */
    private static final XmlExampleSerializer xmlExampleSerializer = new XmlExampleSerializer();
    /**
     * Compared with equals when looking up the response header, so only this exact capitalisation
     * is found.
     */
    private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";

    /**
     * The superclass receives a generic-to-Swagger function and a Swagger-to-generic function;
     * this constructor passes false as the verbose flag.
     */
    public Swagger2ToGenericConverter() {
        super(
                Swagger2ToGenericConverter::toSwaggerApi,
                (nativeDsl) -> fromSwagger2Dsl(nativeDsl, false)
        );
    }

    public Swagger2ToGenericConverter(boolean verbose) {
        super(
                Swagger2ToGenericConverter::toSwaggerApi,
                (nativeDsl) -> fromSwagger2Dsl(nativeDsl, verbose)
        );
    }

    protected static List<String> toSwaggerApi(List<GenericDsl> swagger2Dsl) {
        //TODO implement if needed
        return null;
    }

    /**
     * Each input yields the DSLs of one specification, and the LinkedHashSet drops entries equal
     * to ones already collected while keeping first-seen order. An empty input list gives an empty
     * result.
     */
    protected static List<GenericDsl> fromSwagger2Dsl(List<String> swagger2Dsls, boolean verbose) {
        Set<GenericDsl> parseResult = new LinkedHashSet<>();
        for (String swagger2DslAsString : swagger2Dsls) {
            Path indexFilePath = null;
            // A null result means the string is not treated as a file location, so the else branch
            // parses the string itself as specification content.
            indexFilePath = FileUtils.getMainSwaggerFilePath(Paths.get(swagger2DslAsString));
            if (indexFilePath != null) {
                Swagger swagger2Api = new SwaggerParser().read(indexFilePath.toString());
                parseResult.addAll(convertSingleSwaggerDslToGeneric(swagger2Api));
            } else {
                Swagger swagger2Api = new SwaggerParser().parse(swagger2DslAsString);
                parseResult.addAll(convertSingleSwaggerDslToGeneric(swagger2Api));
            }
        }
        return new ArrayList<>(parseResult);
    }

    /**
     * Fails fast on a null model or one with no paths, so callers never get an empty list for a
     * spec that has no paths. Results follow the iteration order of the paths map.
     */
    protected static List<GenericDsl> convertSingleSwaggerDslToGeneric(Swagger swaggerApi) {
        if (swaggerApi == null) {
            throw new DslContentException("Swagger specification is empty.");

        }
        if (swaggerApi.getPaths() == null || swaggerApi.getPaths().isEmpty()) {
            throw new DslContentException("Swagger specification has no paths.");
        }

        List<GenericDsl> parseResult = new ArrayList<>();

        for (Map.Entry<String, io.swagger.models.Path> pathItem : swaggerApi.getPaths().entrySet()) {
            parseResult.addAll(parseSingleSwaggerPath(pathItem.getKey(), pathItem.getValue(), swaggerApi));
        }
        return parseResult;
    }

    /**
     * Methods are always visited in the fixed order GET, POST, PUT, DELETE, PATCH, OPTIONS, HEAD.
     * A method the path does not define passes a null operation, which yields an empty list
     * further down.
     */
    private static List<GenericDsl> parseSingleSwaggerPath(String pathUrl, io.swagger.models.Path pathItem,
                                                           Swagger swaggerApi) {
        List<GenericDsl> pathDsls = new ArrayList<>();

        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem.getGet(), "GET", swaggerApi));
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem.getPost(), "POST", swaggerApi));
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem.getPut(), "PUT", swaggerApi));
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem.getDelete(), "DELETE", swaggerApi));
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem.getPatch(), "PATCH", swaggerApi));
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem.getOptions(), "OPTIONS", swaggerApi));
        pathDsls.addAll(parseSwaggerPathOperation(pathUrl, pathItem.getHead(), "HEAD", swaggerApi));
        return pathDsls;
    }

    private static List<GenericDsl> parseSwaggerPathOperation(String pathUrl, Operation operation, String method,
                                                              Swagger swaggerApi) {
        String urlToProcess = "";
        if (swaggerApi.getHost() == null) {
            urlToProcess = "http://localhost";
        } else {
            String schema = HTTP_SCHEMA;
            // Only the first declared scheme counts; any scheme other than HTTPS, or none at all,
            // keeps the http prefix.
            if ((swaggerApi.getSchemes() != null) &&
                    (!swaggerApi.getSchemes().isEmpty()) &&
                    (HTTPS.equalsIgnoreCase(swaggerApi.getSchemes().get(0).toValue()))) {
                schema = "https://";
            }
            urlToProcess = schema + swaggerApi.getHost();
        }
        urlToProcess += (swaggerApi.getBasePath() != null) ? swaggerApi.getBasePath() : "/";
        // When the base ends in a slash, the first character of pathUrl is dropped, which for
        // Swagger path keys is the leading slash. So basePath "/" plus "/pet" gives "/pet" rather
        // than "//pet".
        if (urlToProcess.endsWith("/") && pathUrl != null && pathUrl.length() >= 1) {
            urlToProcess += pathUrl.substring(1);
        } else {
            urlToProcess += pathUrl;
        }

        List<GenericDsl> dsls = new ArrayList<>();
        dsls.addAll(createDslForSwaggerOperation(urlToProcess, operation, method, swaggerApi));
        return dsls;
    }

    /**
     * Builds the request matchers for one operation, then multiplies them by content type and
     * response variant. A null operation returns an empty list, so undefined HTTP methods add
     * nothing.
     */
    private static List<GenericDsl> createDslForSwaggerOperation(
            String swaggerUrl, Operation operation, String method, Swagger swaggerApi) {
        if (operation == null) {
            return Collections.emptyList();
        }

        RequestDsl requestDsl = new RequestDsl();
        requestDsl.setMethod(method);

        // A URL without any scheme is given the http prefix so that the URI below has a scheme and
        // host.
        if (!swaggerUrl.contains("://")) {
            swaggerUrl = HTTP_SCHEMA + swaggerUrl;
        }
        if (swaggerUrl.startsWith("ws://")) {
            swaggerUrl = HTTP_SCHEMA + swaggerUrl.substring(5);
        }
        if (swaggerUrl.startsWith("wss://")) {
            swaggerUrl = HTTP_SCHEMA + swaggerUrl.substring(6);
        }
        URI uri = DslUtils.createSafeUri(swaggerUrl);
        // A null URI means the URL could not be built, and the whole conversion stops with a
        // content error.
        if (uri == null) {
            throw new DslContentException("Swagger path has invalid url.");
        }

        // The host keeps the port only when one is given explicitly; getPort returns -1 when it is
        // absent.
        String fullHostName = uri.getScheme() + "://" + uri.getHost();
        if (uri.getPort() != -1) {
            fullHostName += ":" + uri.getPort();
        }
        // The host is stored before the path is appended, so it holds only scheme, host and
        // optional port.
        requestDsl.setHost(fullHostName);
        if (uri.getPath() != null) {
            fullHostName += uri.getPath();
        }

        requestDsl.setPath(uri.getPath());
        // Any brace marks a path variable, so the URL is matched by regex instead of by exact
        // equality.
        if (!fullHostName.contains("{") && !fullHostName.contains("}")) {
            requestDsl.setUrl(new MatcherDsl("url", "equals_url", fullHostName));
        } else {
            requestDsl.setUrl(new MatcherDsl("url", "matches_url",
                    convertSwaggerUrlWithPathVarsToRegex(fullHostName)));
        }

        // Only name=value pairs with a non-empty value become matchers. "a" and "a=" are skipped,
        // and "a=b=c" keeps "b=c".
        String args = uri.getQuery();
        if (args != null) {
            String[] params = args.split("&");
            for (String param : params) {
                String[] nameValue = param.split("=", 2);
                if (nameValue.length > 1 && !nameValue[1].isEmpty()) {
                    String name = nameValue[0];
                    String value = nameValue[1];
                    requestDsl.getQueryParams().add(
                            new MatcherDsl(name, "equals", value));
                }
            }
        }

        // Only required parameters that are not path parameters get matchers. Headers for which
        // isFilteredHeader returns true are left out, and parameter kinds other than header,
        // cookie and query add nothing. Each matcher checks presence only, through a
        // match-anything pattern.
        if (operation.getParameters() != null) {
            for (Parameter swaggerRequestParameter : operation.getParameters()) {
                if (!(swaggerRequestParameter instanceof PathParameter) &&
                        (swaggerRequestParameter.getRequired())) {
                    if (swaggerRequestParameter instanceof HeaderParameter) {
                        if (!isFilteredHeader(swaggerRequestParameter.getName())) {
                            requestDsl.getHeaders().add(createFromSwaggerParameter(swaggerRequestParameter));
                        }
                    } else if (swaggerRequestParameter instanceof CookieParameter) {
                        requestDsl.getCookies().add(createFromSwaggerParameter(swaggerRequestParameter));
                    } else if (swaggerRequestParameter instanceof QueryParameter) {
                        requestDsl.getQueryParams().add(createFromSwaggerParameter(swaggerRequestParameter));
                    }
                }
            }
        }

        List<GenericDsl> pathDslsWithoutResponses = new ArrayList<>();

        // Each consumed content type yields its own request copy with a Content-Type equals
        // matcher. With no consumes list, a single request without that header is kept.
        List<MatcherDsl> supportedContentTypes = parseSwaggerOperationForContentTypeHeader(operation);
        if (supportedContentTypes == null || supportedContentTypes.isEmpty()) {
            pathDslsWithoutResponses.add(new GenericDsl(requestDsl, null));
        } else {
            for (MatcherDsl contentTypeMatcher : supportedContentTypes) {
                // Copying keeps the shared base request free of headers, so each variant carries
                // exactly one Content-Type matcher.
                RequestDsl reqDsl = new RequestDsl(requestDsl);
                reqDsl.getHeaders().add(contentTypeMatcher);
                pathDslsWithoutResponses.add(new GenericDsl(reqDsl, null));
            }
        }

        // The result is the cross product of request variants and response variants. Example:
        // consumes [json, xml] with responses 200 and 404, each producing only json, gives 2 × 2 =
        // 4 DSLs.
        List<ResponseDsl> operationResponses = parseSwaggerOperationForResponses(operation, swaggerApi);
        List<GenericDsl> parsedDsls = new ArrayList<>();
        for (GenericDsl genericDsl : pathDslsWithoutResponses) {
            if (!operationResponses.isEmpty()) {
                for (ResponseDsl responseDsl : operationResponses) {
                    // Both sides are copied for every pair, so adding the Accept matcher never
                    // changes a request or response that is reused in another pair.
                    RequestDsl clonedRequest = new RequestDsl(genericDsl.getRequestDsl());
                    ResponseDsl clonedResponse = new ResponseDsl(responseDsl);
                    HttpHeader responseContentTypeHeader = clonedResponse.getHeaders().stream().filter(
                            h -> CONTENT_TYPE_HEADER_NAME.equals(h.getName())
                    ).collect(DslUtils.collectionToSingleValue());
                    // The response's Content-Type becomes an Accept equals matcher on the request.
                    // This separates pairs that differ only in the mime type they produce.
                    if (responseContentTypeHeader != null) {
                        clonedRequest.getHeaders().add(new MatcherDsl("Accept", "equals",
                                responseContentTypeHeader.getValue()));
                    }
                    parsedDsls.add(new GenericDsl(clonedRequest, clonedResponse));
                }
            } else {
                // With no numeric response codes, the request is kept with an empty response,
                // reusing the GenericDsl object instead of copying it.
                genericDsl.setResponseDsl(new ResponseDsl());
                parsedDsls.add(genericDsl);
            }
        }
        return parsedDsls;
    }

    /**
     * Returns one Content-Type equals matcher per consumes entry, in declared order. A null
     * operation or a null consumes list gives an empty list.
     */
    private static List<MatcherDsl> parseSwaggerOperationForContentTypeHeader(Operation operation) {
        List<MatcherDsl> contentHeaderMatchers = new ArrayList<>();
        if (operation == null || operation.getConsumes() == null) {
            return contentHeaderMatchers;
        }
        for (String contentType : operation.getConsumes()) {
            MatcherDsl contentTypeHeaderMatcher = new MatcherDsl(CONTENT_TYPE_HEADER_NAME, "equals", contentType);
            contentHeaderMatchers.add(contentTypeHeaderMatcher);
        }
        return contentHeaderMatchers;
    }

    /**
     * Builds one response variant per numeric status code and produced mime type. Example: spec
     * produces [json] and operation produces [json, xml] merge to [json, xml], so status 200
     * yields two variants.
     */
    private static List<ResponseDsl> parseSwaggerOperationForResponses(Operation operation, Swagger swaggerApi) {
        List<ResponseDsl> responseDsls = new ArrayList<>();
        if (operation == null) {
            return responseDsls;
        }

        if (operation.getResponses() != null) {
            for (Map.Entry<String, Response> responseEntry : operation.getResponses().entrySet()) {
                Response swaggerResponse = responseEntry.getValue();
                ResponseDsl responseDsl = new ResponseDsl();
                int swaggerResponseCode;
                try {
                    // Keys that are not integers, such as "default", fail to parse, and that
                    // response is skipped.
                    swaggerResponseCode = Integer.parseInt(responseEntry.getKey());
                } catch (NumberFormatException e) {
                    //ignoring default
                    continue;
                }
                responseDsl.setStatus(swaggerResponseCode);

                if (swaggerResponse.getHeaders() != null) {
                    for (Map.Entry<String, Property> headerEntry : swaggerResponse.getHeaders().entrySet()) {
                        // A header without a property keeps an empty string value. Otherwise its
                        // value is an example generated from the property's schema and then
                        // rendered as a string.
                        String headerValue = "";
                        if (headerEntry.getValue() != null) {
                            Property headerProperty = headerEntry.getValue();
                            Map<String, Model> definitions = swaggerApi.getDefinitions();
                            // ExampleBuilder gets an empty map when the spec has no definitions.
                            if (definitions == null) {
                                definitions = new HashMap<>();
                            }
                            Example headerExample = ExampleBuilder.fromProperty(headerProperty, definitions);
                            Model headerModel = new PropertyModelConverter().propertyToModel(headerProperty);
                            Swagger2ExampleUtils.preProcessExampleValues(headerExample, headerModel);
                            headerValue = Swagger2ExampleUtils.asStringValue(headerExample);
                        }
                        responseDsl.getHeaders().add(new HttpHeader(headerEntry.getKey(), headerValue));
                    }
                }

                // Spec-level types come first and operation-level ones are appended. The
                // LinkedHashSet keeps that order and drops repeats.
                Set<String> responseMimeTypes = new LinkedHashSet<>();

                if (swaggerApi.getProduces() != null) {
                    responseMimeTypes.addAll(swaggerApi.getProduces());
                }

                if (operation.getProduces() != null) {
                    responseMimeTypes.addAll(operation.getProduces());
                }


                if (responseMimeTypes.isEmpty()) {
                    /* JSON should be used as a default option for mime type */
                    responseMimeTypes.add(JSON_HEADER);
                }

                for (String contentType : responseMimeTypes) {
                    // Each mime type gets its own copy, so the status and the example headers are
                    // shared but the Content-Type header is not.
                    ResponseDsl responseWithContentTypeHeader = new ResponseDsl(responseDsl);
                    responseWithContentTypeHeader.getHeaders().add(new HttpHeader("Content-Type", contentType));
                    // An explicit example stored under this exact mime type wins. Otherwise a body
                    // is generated from the schema, but only when the spec has definitions and the
                    // response has a schema; if neither applies, the content stays unset.
                    if (swaggerResponse.getExamples() != null && swaggerResponse.getExamples().get(contentType) != null) {
                        responseWithContentTypeHeader.setContent(
                                stringifySwagger2ObjectExample(contentType, swaggerResponse.getExamples().get(contentType)).
                                        getBytes(StandardCharsets.UTF_8));
                    } else if (swaggerApi.getDefinitions() != null) {
                        Property responseModel = swaggerResponse.getSchema();
                        if (responseModel != null) {
                            responseWithContentTypeHeader.setContent(
                                    buildResponseBySwaggerProperty(contentType, responseModel, swaggerApi).
                                            getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    responseDsls.add(responseWithContentTypeHeader);
                }
            }
        }
        return responseDsls;
    }

    /**
     * Required parameters only need to be present, so the value pattern accepts anything.
     */
    private static MatcherDsl createFromSwaggerParameter(Parameter parameter) {
        return new MatcherDsl(parameter.getName(), "matches", ".*");
    }

    /*
        This method converts swagger url with variables in path to a regex that can be
        used for url matching. For example "api.example.com/v2/pet/{petId}" will be
        converted to "api.example.com/v2/pet/[^/]+"
     */
    private static String convertSwaggerUrlWithPathVarsToRegex(String url) {
        if (url == null) {
            return url;
        }
        // Each {name} becomes [^/]+, which matches one non-empty path segment. String.replace
        // covers every repeat of the same variable name.
        String[] pathVariables = StringUtils.substringsBetween(url, "{", "}");
        for (String pathVariable : pathVariables) {
            url = url.replace("{" + pathVariable + "}", "[^/]+");
        }
        return url;
    }

    /**
     * Builds an example value from the property and the spec's definitions, with a fresh set
     * passed for each call. After preprocessing against the model form of the property, it is
     * rendered for the given content type.
     */
    private static String buildResponseBySwaggerProperty(String contentType, Property property, Swagger swaggerApi) {
        if (property == null) {
            return "";
        }
        Example example = ExampleBuilder.fromProperty(property, swaggerApi.getDefinitions(), new LinkedHashSet<>());
        PropertyModelConverter converter = new PropertyModelConverter();
        Swagger2ExampleUtils.preProcessExampleValues(example, converter.propertyToModel(property));
        return stringifySwagger2Example(contentType, example);
    }

    /**
     * Picks a rendering by the exact content-type string, so case or spacing differences fall to
     * the default branch. JSON gives JSON text, and the listed text types give the plain string
     * value. Form data gives the URL-encoded string, and XML uses the shared serializer. Any other
     * type, or a null example in the JSON and text branches, gives an empty string.
     */
    private static String stringifySwagger2Example(String contentType, Example example) {
        switch (contentType) {
            case JSON_HEADER:
            case JSON_UTF8_HEADER:
                if (example != null) {
                    return Swagger2ExampleUtils.asJsonValue(example).toString();
                }
                return "";
            case "text/plain":
            case "text/html":
            case "text/plain; charset=utf-8":
                if (example != null) {
                    return Swagger2ExampleUtils.asStringValue(example);
                }
                return "";
            case "application/x-www-form-urlencoded":
                if (example != null) {
                    try {
                        // URLEncoder applies form encoding, so an example value "a b" becomes
                        // "a+b".
                        return URLEncoder.encode(Swagger2ExampleUtils.asStringValue(example), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        logger.debug("UTF-8 encoding is not supported {}", e.getMessage());
                    }
                }
                // Reached when the example is null or UTF-8 encoding fails; in both cases the
                // unencoded string value is returned.
                return Swagger2ExampleUtils.asStringValue(example);
            case "application/xml":
                try {
                    // A null serializer result becomes an empty body. If serialization throws, the
                    // code falls back to the example's own string form.
                    String xmlExample = xmlExampleSerializer.serialize(example);
                    return (xmlExample != null) ? xmlExample : "";
                } catch (Exception ex) {
                    logger.debug("Failed to parse xml example, not valid xml");
                    return (example != null) ? example.asString() : "";
                }
            default:
                return "";
        }
    }

    /**
     * Renders an example taken directly from the spec's examples map rather than generated from a
     * schema. A null example gives an empty string, and a null content type gives its toString
     * form.
     */
    private static String stringifySwagger2ObjectExample(String contentType, Object example) {
        if (example == null) {
            return "";
        }
        if (contentType == null) {
            return example.toString();
        }
        // A list example is reduced to its first element before rendering.
        if (List.class.isAssignableFrom(example.getClass())) {
            /*
                In rare cases, swagger defines examples per content type as list of actual
                possible entries.
                We expect in case of json to receive an array with a single json as content of
                the examples element. We assume that the first item is the best example.
             */
            example = ((List) example).get(0);
        }

        // Only the exact JSON_HEADER value gets JSON handling. A String example is returned
        // unchanged, and any other object is pretty-printed as JSON, falling back to toString if
        // that throws. Every other content type uses toString.
        switch (contentType) {
            case JSON_HEADER:

                if (example instanceof String) {
                    return (String) example;
                } else {
                    try {
                        return Json.pretty(example);
                    } catch (Exception e) {
                        logger.warn("Failed to parse example " + "as Json");
                        return example.toString();
                    }
                }
            default:
                return example.toString();
        }
    }

    @Override
    public boolean accepts(String dslOrPath) {
        try {
            File file = new File(dslOrPath);
            if (file.exists()) {
                return isZippedSwagger2Bundle(Paths.get(dslOrPath));
            }
        } catch (Exception ignored) {
        }
        Swagger swagger2Api;
        try {
            swagger2Api = new SwaggerParser().parse(dslOrPath);
            if (swagger2Api == null) {
                return false;
            }
        } catch (Exception e) {
            logger.debug("Cannot read swagger2 content {}", e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public DslType getType() {
        return DslType.SWAGGER2_DSL;
    }

    @Override
    public int getWeight() {
        return 2;
    }

    @Override
    public boolean check(Path pathToFile) {
        Swagger swagger2Api;
        try {
            swagger2Api = new SwaggerParser().read(pathToFile.toUri().toURL().toString());
            if (swagger2Api == null) {
                return false;
            }
        } catch (Exception e) {
            logger.debug("Not applicable for Swagger2 parser, skipping, {}", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Delegates to FileUtils and passes a new converter instance, which is also a FileChecker, for
     * the bundle test.
     */
    public static boolean isZippedSwagger2Bundle(Path dir) {
        return FileUtils.isZippedSwaggerBundle(dir, new Swagger2ToGenericConverter());
    }
}
