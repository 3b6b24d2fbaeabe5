/*
 * Turns inspection data, JSON arrays of RequestDataDto read with the inherited MAPPER, into
 * GenericDsl request and response pairs. fromInspectionData parses each document, skips records
 * without details or with status 0, and passes the rest to convertSingleInspDataToGeneric, keeping
 * first-seen order and merging equal results. The conversion follows the HAR converter's URL
 * handling, but also adds the record's explicit arguments as query matchers, always matches a
 * non-empty request body, and lets verbose control only request headers. Bodies arrive
 * base64-encoded and are decoded here. accepts checks only the first array element for "request"
 * and "details" keys.
 */
package com.elberen.blazesv.dsl.converter;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazect.metrics.model.inspection.RequestDataDto;
import com.elberen.blazect.metrics.model.inspection.ui.InspectionViewArgument;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class InspectionDataToGenericConverter extends Converter<List<GenericDsl>, List<String>> {

  private static final SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(InspectionDataToGenericConverter.class);

  /**
   * The first function given to Converter maps GenericDsl lists to inspection data; the second
   * parses inspection data with verbose off.
   */
  public InspectionDataToGenericConverter() {
    super(
        InspectionDataToGenericConverter::toInspectionData,
        (nativeDsl -> fromInspectionData(nativeDsl, false))
    );
  }

  public InspectionDataToGenericConverter(boolean verbose) {
    super(
        InspectionDataToGenericConverter::toInspectionData,
        (nativeDsl -> fromInspectionData(nativeDsl, verbose))
    );
  }

  /**
   * A parse failure in any document aborts the whole call with DslContentException. A document
   * holding JSON null yields a null list and is skipped.
   */
  protected static List<GenericDsl> fromInspectionData(List<String> inspData, boolean verbose) {
    Set<GenericDsl> parseResult = new LinkedHashSet<>();
    List<RequestDataDto> inspectionDataRequests;
    for (String inspDataRequests : inspData) {
      try {
        inspectionDataRequests = MAPPER.readValue(inspDataRequests, new TypeReference<List<RequestDataDto>>() {
        });
      } catch (Exception e) {
        throw new DslContentException("Cannot parse inspection data.");
      }

      if (inspectionDataRequests == null) {
        continue;
      }

      for (final RequestDataDto requestDataDto : inspectionDataRequests) {
        if (requestDataDto.getDetails() == null || requestDataDto.getDetails().getStatusCode() == 0) {
          continue;
        }

        parseResult.add(convertSingleInspDataToGeneric(requestDataDto, verbose));
      }
    }
    return new ArrayList<>(parseResult);
  }

  /**
   * All three null checks come first, so later steps can read request and details without further
   * checks.
   */
  protected static GenericDsl convertSingleInspDataToGeneric(RequestDataDto inspectionData, boolean verbose) {
    if (inspectionData == null || inspectionData.getRequest() == null || inspectionData.getDetails() == null) {
      throw new DslContentException("Inspection data is empty.");
    }

    final RequestDsl requestDsl = new RequestDsl();

    if (inspectionData.getRequest().getOperation() == null) {
      throw new DslContentException("No http method found inside inspection data.");
    }
    // The operation is upper-cased, so "get" becomes "GET".
    requestDsl.setMethod(inspectionData.getRequest().getOperation().toUpperCase());

    final URI uri = DslUtils.createSafeUriFromPath(inspectionData.getRequest().getUrl());
    if (uri == null) {
      throw new DslContentException("Inspection data has invalid url.");
    }

    String fullHostName = uri.getScheme() + "://" + uri.getHost();
    if (uri.getPort() != -1) {
      fullHostName += ":" + uri.getPort();
    }
    requestDsl.setHost(fullHostName);
    if (uri.getPath() != null) {
      fullHostName += uri.getPath();

    }
    requestDsl.setPath(uri.getPath());
    requestDsl.setUrl(new MatcherDsl("url", "equals_url", fullHostName));
    final String args = uri.getQuery();
    if (args != null) {
      // Only pairs with a non-empty value become matchers, so "a=1&b=" yields a matcher for a
      // alone.
      final String[] params = args.split("&");
      for (final String param : params) {
        final String[] nameValue = param.split("=", 2);
        if (nameValue.length > 1 && !nameValue[1].isEmpty()) {
          final String name = nameValue[0];
          final String value = nameValue[1];
          requestDsl.getQueryParams().add(new MatcherDsl(name, "equals", value));
        }
      }
    }
    // Explicit arguments are appended after the URL-derived ones without null or empty checks, so
    // a key that is both in the URL and in the arguments gives two matchers.
    if (inspectionData.getRequest().getArguments() != null) {
      for (final InspectionViewArgument param : inspectionData.getRequest().getArguments()) {
        requestDsl.getQueryParams().add(new MatcherDsl(param.getKey(), "equals", param.getValue()));
      }
    }
    // Request headers are added only in verbose mode and need a key, a value and a pass through
    // isFilteredHeader.
    if (verbose && inspectionData.getDetails().getRequestHeaders() != null) {
      for (final InspectionViewArgument httpHeader : inspectionData.getDetails().getRequestHeaders()) {
        if (httpHeader.getKey() != null && httpHeader.getValue() != null && !isFilteredHeader(httpHeader.getKey())) {
          requestDsl.getHeaders()
              .add(new MatcherDsl(httpHeader.getKey(), "equals", httpHeader.getValue()));
        }
      }
    }
    // The request body is matched even when verbose is off. It is base64-decoded and read as UTF-8
    // text; text that is not valid base64 makes the decoder throw IllegalArgumentException.
    if (!StringUtils.isEmpty(inspectionData.getDetails().getRequestBody())) {
      requestDsl.addBodyMatcher(new MatcherDsl(null, "equals",
          new String(Base64.getDecoder().decode(inspectionData.getDetails().getRequestBody()), StandardCharsets.UTF_8)));
    }

    final ResponseDsl responseDsl = new ResponseDsl();
    responseDsl.setStatus(inspectionData.getDetails().getStatusCode());
    if (inspectionData.getDetails().getResponseHeaders() != null) {
      for (final InspectionViewArgument httpHeader : inspectionData.getDetails().getResponseHeaders()) {
        if (httpHeader.getKey() != null && httpHeader.getValue() != null && !isFilteredHeader(httpHeader.getKey())) {
          responseDsl.getHeaders().add(new HttpHeader(httpHeader.getKey(), httpHeader.getValue()));
        }
      }
    }

    // The response body is stored as the decoded raw bytes, and an empty string gives an empty
    // array; the binary flag is not set here.
    if (inspectionData.getDetails().getResponseBody() != null) {
      responseDsl.setContent(Base64.getDecoder().decode(inspectionData.getDetails().getResponseBody()));
    }

    return new GenericDsl(requestDsl, responseDsl);
  }

  protected static List<String> toInspectionData(List<GenericDsl> genericDsl) {
    return null;
  }

  /**
   * Inspects only the first array element. A non-object first element, as in "[1]", fails the
   * ObjectNode cast, and that exception is caught like a parse error and returns false; an empty
   * array is also rejected.
   */
  @Override
  public boolean accepts(String dsl) {
    try {
      final JsonNode je = MAPPER.readValue(dsl, JsonNode.class);
      if (je == null) {
        return false;
      }
      if (!je.isArray()) {
        return false;
      }
      final ArrayNode jsonArray = (ArrayNode) je;
      if (jsonArray.size() == 0) {
        return false;
      }
      final JsonNode arrayElement = jsonArray.get(0);
      final ObjectNode arrayObject = (ObjectNode) arrayElement;
      if (arrayObject.get("request") == null || arrayObject.get("details") == null) {
        return false;
      }
    } catch (Exception e) {
      logger.debug("Not applicable for Inspection Data parser, skipping: {}", e.getMessage());
      return false;
    }
    return true;
  }

  @Override
  public DslType getType() {
    return DslType.INSPECTION_DATA;
  }

  @Override
  public int getWeight() {
    return 10;
  }
}
