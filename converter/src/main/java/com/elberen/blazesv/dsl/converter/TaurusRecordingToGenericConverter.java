/*
 * Turns Taurus recording JSON into generic DSL entries. Each input string is parsed as a JSON
 * array of TaurusRecordingDsl. Entries with a nonzero response code are converted one by one by
 * convertSingleTaurusRecordingToGeneric, and duplicates are dropped while first-seen order is
 * kept. The verbose flag is fixed per instance at construction and decides whether request headers
 * and the request body become matchers. accepts recognises the format from the label and timestamp
 * fields of the first array element.
 */
package com.elberen.blazesv.dsl.converter;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.dsl.converter.exception.DslContentException;
import com.elberen.blazesv.dsl.converter.utils.DslUtils;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.dsl.HttpHeader;
import com.elberen.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.elberen.blazesv.entity.api.dto.dsl.RequestDsl;
import com.elberen.blazesv.entity.api.dto.dsl.ResponseDsl;
import com.elberen.blazesv.entity.api.dto.enums.DslType;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TaurusRecordingToGenericConverter extends Converter<List<GenericDsl>, List<String>> {

    private static final SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(TaurusRecordingToGenericConverter.class);

    /**
     * Non-verbose: converted requests match only on method, URL and query parameters, not on
     * headers or body.
     */
    public TaurusRecordingToGenericConverter() {
        // The superclass takes the generic-to-native function first and the native-to-generic
        // function second.
        super(TaurusRecordingToGenericConverter::toTaurusRecordings,
                nativeDsl -> fromTaurusRecordingDsl(nativeDsl, false));
    }

    public TaurusRecordingToGenericConverter(boolean verbose) {
        super(TaurusRecordingToGenericConverter::toTaurusRecordings,
                nativeDsl -> fromTaurusRecordingDsl(nativeDsl, verbose));
    }

    protected static List<GenericDsl> fromTaurusRecordingDsl(List<String> taurusDsls, boolean verbose) {
        // A LinkedHashSet drops entries that compare equal to one already produced from any input
        // string, and it keeps first-seen order for the returned list.
        Set<GenericDsl> parseResult = new LinkedHashSet<>();
        for (String taurusRecordingAsString : taurusDsls) {
            final List<TaurusRecordingDsl> taurusRecordingDsls;
            try {
                // Each input string must hold a whole JSON array of recordings; one unparseable
                // string aborts the entire conversion, not just that string.
                taurusRecordingDsls = MAPPER.readValue(taurusRecordingAsString, new TypeReference<List<TaurusRecordingDsl>>() {
                });
            } catch (Exception e) {
                throw new DslContentException("Cannot parse taurus dsl.");
            }
            if (taurusRecordingDsls != null) {
                for (TaurusRecordingDsl taurusRecordingDsl : taurusRecordingDsls) {
                    // Recordings with response code 0 are skipped silently; any other code is
                    // converted.
                    if (taurusRecordingDsl.getResponseCode() != 0) {
                        parseResult.add(convertSingleTaurusRecordingToGeneric(taurusRecordingDsl, verbose));
                    }
                }
            }
        }
        return new ArrayList<>(parseResult);
    }

    protected static GenericDsl convertSingleTaurusRecordingToGeneric(TaurusRecordingDsl taurusRecordingDsl, boolean verbose) {
        if (taurusRecordingDsl == null) {
            throw new DslContentException("Taurus recording is empty.");
        }

        // REQUEST
        final RequestDsl requestDsl = new RequestDsl();
        if (taurusRecordingDsl.getMethod() == null) {
            throw new DslContentException("No http method found inside taurus recording.");
        }
        // The method is upper-cased, so a recorded "get" is stored as "GET".
        requestDsl.setMethod(taurusRecordingDsl.getMethod().toUpperCase());

        final URI uri = DslUtils.createSafeUri(taurusRecordingDsl.getUrl());
        if (uri == null) {
            throw new DslContentException("Taurus recording has invalid url.");
        }
        String fullHostName = uri.getScheme() + "://" + uri.getHost();
        if (uri.getPort() != -1) {
            fullHostName += (":" + uri.getPort());
        }
        // The host is stored before the path is appended, so it holds only the scheme, host and
        // optional port.
        requestDsl.setHost(fullHostName);
        if (uri.getPath() != null) {
            fullHostName += uri.getPath();
        }

        requestDsl.setPath(uri.getPath());
        requestDsl.setUrl(new MatcherDsl("url", "equals_url", fullHostName));

        // The query "id=5&x=&flag" gives one matcher, id equals 5. "x=" has an empty value and
        // "flag" has no '=', so both are dropped. The split limit of 2 keeps any further '='
        // inside the value, as in "a=b=c".
        final String args = uri.getQuery();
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

        // Request headers and the body become matchers only in verbose mode, so non-verbose stubs
        // match more loosely.
        if (verbose) {
            if (taurusRecordingDsl.getReqHeaders() != null) {
                for (HttpHeader httpHeader : taurusRecordingDsl.getReqHeaders()) {
                    // Headers with a null name or value, and headers that isFilteredHeader
                    // rejects, are left out; the same filter applies to response headers below.
                    if (httpHeader.getName() != null && httpHeader.getValue() != null && !isFilteredHeader(httpHeader.getName())) {
                        requestDsl.getHeaders().add(new MatcherDsl(httpHeader.getName(), "equals", httpHeader.getValue()));
                    }
                }
            }

            if (taurusRecordingDsl.getRequestBodyAsString() != null) {
                // This limit counts characters of the request body, while the response check below
                // counts bytes. Either breach aborts the conversion and reports the actual size in
                // the message.
                if (taurusRecordingDsl.getRequestBodyAsString().length() > 5242880) {
                    throw new DslContentException(String.format("Body size cannot be bigger than 5MB (was %s).", taurusRecordingDsl.getRequestBodyAsString().length()));
                }
                requestDsl.addBodyMatcher(new MatcherDsl(null, "equals", taurusRecordingDsl.getRequestBodyAsString()));
            }
        }

        // RESPONSE
        ResponseDsl responseDsl = new ResponseDsl();
        responseDsl.setStatus(taurusRecordingDsl.getResponseCode());

        // Response headers are kept regardless of verbose, and the recorded HttpHeader objects are
        // added as they are.
        if (taurusRecordingDsl.getRspHeaders() != null) {
            for (HttpHeader httpHeader : taurusRecordingDsl.getRspHeaders()) {
                if (httpHeader.getName() != null && httpHeader.getValue() != null && !isFilteredHeader(httpHeader.getName())) {
                    responseDsl.getHeaders().add(httpHeader);
                }
            }
        }

        if (taurusRecordingDsl.getResponseBodyAsBytes().length > 5242880) {
            throw new DslContentException(String.format("Body size cannot be bigger than 5MB (was %s).", taurusRecordingDsl.getResponseBodyAsBytes().length));
        }
        // Response body bytes go into the content as recorded; no charset or binary flag is set
        // here.
        responseDsl.setContent(taurusRecordingDsl.getResponseBodyAsBytes());

        return new GenericDsl(requestDsl, responseDsl);
    }

    protected static List<String> toTaurusRecordings(List<GenericDsl> genericDsl) {
        return null;
    }

    @Override
    public boolean accepts(String dsl) {
        try {
            // Accepts only a non-empty JSON array whose first element has both label and timestamp
            // fields; later elements are not inspected.
            final JsonNode je = MAPPER.readValue(dsl, JsonNode.class);
            if (je == null || (!je.isArray())) {
                return false;
            }
            final ArrayNode jsonArray = (ArrayNode) je;
            if (jsonArray.size() == 0) {
                return false;
            }
            final JsonNode arrayElement = jsonArray.get(0);
            // A first element that is not an object makes this cast throw ClassCastException,
            // which the catch below turns into false.
            final ObjectNode arrayObject = (ObjectNode) arrayElement;
            return !(arrayObject.get("label") == null || arrayObject.get("timestamp") == null);
        } catch (Exception e) {
            logger.debug("Not applicable for Taurus recording parser, skipping: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public DslType getType() {
        return DslType.TAURUS_RECORDING;
    }

    @Override
    public int getWeight() {
        return 3;
    }
}
