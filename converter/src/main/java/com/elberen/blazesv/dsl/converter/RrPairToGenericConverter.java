/*
 * Turns request/response pair files found under the given paths into GenericDsl entries.
 * fromRrPairs loads the pairs of each path through FileUtils and maps each one with
 * convertSingleRrPairToGeneric, which adds a Host header to requests with a relative target,
 * parses request and first response with RawHttp and falls back to a default request or status
 * line when the first line does not parse. Request bodies get a matcher type chosen by trying an
 * XML parse, then a JSON-to-Map read, then plain equality. accepts checks that a path exists and
 * that every pair loaded from it has a request.
 */
package com.elberen.blazesv.dsl.converter;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.dsl.converter.exception.DslContentException;
import com.elberen.blazesv.dsl.converter.utils.DslUtils;
import com.elberen.blazesv.dsl.converter.utils.FileUtils;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.dsl.HttpHeader;
import com.elberen.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.elberen.blazesv.entity.api.dto.dsl.RequestDsl;
import com.elberen.blazesv.entity.api.dto.dsl.ResponseDsl;
import com.elberen.blazesv.entity.api.dto.enums.DslType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import rawhttp.core.RawHttp;
import rawhttp.core.RawHttpRequest;
import rawhttp.core.RawHttpResponse;
import rawhttp.core.body.BodyReader;
import rawhttp.core.body.StringBody;
import rawhttp.core.errors.InvalidHttpRequest;
import rawhttp.core.errors.InvalidHttpResponse;

/**
 * Http rr pair to generic dsl converter.
 */
public class RrPairToGenericConverter extends Converter<List<GenericDsl>, List<String>> {

  private static SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(RrPairToGenericConverter.class);

  /**
   * Used together with the default Host header when the first request line fails to parse; the
   * whole raw request text then becomes the body of this POST.
   */
  private static final String DEFAULT_RR_REQUEST_LINE = "POST / HTTP/1.1\r\n";

  /**
   * Used the same way when the first response's status line fails to parse; the whole raw response
   * text becomes the body.
   */
  private static final String DEFAULT_RR_STATUS_LINE = "HTTP/1.1 200 OK\n";

  private static final String DEFAULT_RR_HOST_HEADER = "Host: localhost\r\n";

  /**
   * Parser feature that makes any XML with a DOCTYPE declaration fail, so such bodies are not
   * given the XML matcher.
   */
  private static final String DOC_BUILDER_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";

  /**
   * Instantiate the converter with fromRr and toRr converters.
   */
  public RrPairToGenericConverter() {
    // Wires the generic-to-native direction to toRrPairs and native-to-generic to fromRrPairs with
    // verbose off.
    super(
        genericDsl -> toRrPairs(genericDsl),
        nativeDsl -> fromRrPairs(nativeDsl, false)
    );
  }

  /**
   * Instantiate the converter with fromRr and toRr conveters with extra verbose.
   *
   * @param verbose the verbose
   */
  public RrPairToGenericConverter(boolean verbose) {
    // Same wiring as the default constructor, forwarding the given flag to fromRrPairs.
    super(
        genericDsl -> toRrPairs(genericDsl),
        nativeDsl -> fromRrPairs(nativeDsl, verbose)
    );
  }

  /**
   * Parse the rr pairs.
   *
   * @param rrPairs the rr pair paths
   * @param verbose the verbose
   * @return generic dsl
   */
  protected static List<GenericDsl> fromRrPairs(List<String> rrPairs, boolean verbose) {
    // A LinkedHashSet drops pairs that convert to equal GenericDsl values while keeping first-seen
    // order for the returned list.
    Set<GenericDsl> parseResult = new LinkedHashSet<>();
    for (String rrPairPath : rrPairs) {
      List<RrPair> rrPairList = null;
      try {
        // An IOException only skips this path; a DslContentException from converting any pair is
        // not caught and aborts the whole call.
        rrPairList = FileUtils.generateRrPairFromDirectory(Paths.get(rrPairPath));
      } catch (IOException e) {
        logger.warn("Not valid RR pair, skipping");
        continue;
      }
      for (RrPair rrPair : rrPairList) {
        parseResult.add(convertSingleRrPairToGeneric(rrPair));
      }
    }
    return new ArrayList<>(parseResult);
  }

  /**
   * Map a single rr pair to a generic dsl.
   *
   * @param rrPair the rr pair object to be mapped
   * @return generic dsl
   */
  protected static GenericDsl convertSingleRrPairToGeneric(RrPair rrPair) {
    // Null pair, request or responses are rejected; an empty responses list passes and leaves the
    // ResponseDsl at its defaults.
    if (rrPair == null) {
      throw new DslContentException("Rr pair is empty.");
    }
    if (rrPair.getRequest() == null) {
      throw new DslContentException("Rr pair request is empty.");
    }
    if (rrPair.getResponses() == null) {
      throw new DslContentException("Rr pair response is empty.");
    }

    // A second space-separated token starting with "/" marks an origin-form target, e.g. "GET /a
    // HTTP/1.1", whose URI carries no host, so a Host header is checked for.
    String[] requestParts = rrPair.getRequest().split(" ");
    //check the RR request contains host, if not append the host to the header elements of RR request
    if (requestParts != null && requestParts.length > 1 && requestParts[1].startsWith("/")) {
      // Only the head, up to the first blank line made of two platform line separators, is
      // searched for a Host line.
      String[] requestLines = rrPair.getRequest().split(System.lineSeparator() + System.lineSeparator());
      if (requestLines.length > 0) {
        requestLines = requestLines[0].split(System.lineSeparator());
        boolean hasHostHeader = false;
        for (String requestLine : requestLines) {
          if (requestLine != null && requestLine.startsWith("Host:")) {
            hasHostHeader = true;
            break;
          }
        }
        if (!hasHostHeader) {
          requestLines = rrPair.getRequest().split(System.lineSeparator());
          // The Host line goes right after the request line, so "GET /a HTTP/1.1\nAccept: x"
          // becomes "GET /a HTTP/1.1\nHost: localhost\nAccept: x" where the separator is "\n".
          requestLines[0] = requestLines[0] + System.lineSeparator() + "Host: localhost";
          StringBuilder sb = new StringBuilder();
          for (String line : requestLines) {
            sb.append(line);
            sb.append(System.lineSeparator());
          }
          // Removes the separator appended after the last line, so the rebuilt text ends as the
          // original did.
          sb.setLength(sb.length() - System.lineSeparator().length());
          rrPair.setRequest(sb.toString());
        }
      }
    }

    RawHttp rawHttp = new RawHttp();
    RawHttpRequest request = null;

    boolean useDefault = false;
    try {
      // Only validates the first line; the parsed result is discarded and any exception switches
      // to default mode.
      rawHttp.getMetadataParser().parseRequestLine(new ByteArrayInputStream(rrPair.getRequest().getBytes(StandardCharsets.UTF_8)));
    } catch (Exception ex) {
      logger.warn("Request line validation failed with msg: {}. Proceeding to use default request line for RR Pair.", ex.getMessage());
      useDefault = true;
    }

    try {
      // In default mode the request is POST / to localhost and the unparsed text is carried as its
      // body.
      if (useDefault) {
        //Use default request line and host header from default
        request = rawHttp.parseRequest(DEFAULT_RR_REQUEST_LINE + DEFAULT_RR_HOST_HEADER).withBody(new StringBody(rrPair.getRequest()));
      } else {
        request = rawHttp.parseRequest(rrPair.getRequest());
      }
    } catch (InvalidHttpRequest ex) {
      throw new DslContentException("No http request found inside rr pair.");
    }

    RequestDsl requestDsl = new RequestDsl();
    requestDsl.setMethod(request.getMethod().toUpperCase());
    // createSafeUri yields null for a URI it cannot build, which is rejected here.
    URI uri = DslUtils.createSafeUri(request.getUri().toString());
    if (uri == null) {
      throw new DslContentException("Rr pair has invalid url.");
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

    String args = uri.getQuery();
    if (args != null) {
      // A parameter with no "=" or with an empty value ("a" or "a=") is dropped. For "a=b=c" the
      // value is "b=c".
      String[] params = args.split("&");
      for (String param : params) {
        String[] nameValue = param.split("=", 2);
        if (nameValue.length > 1 && !nameValue[1].isEmpty()) {
          String name = nameValue[0];
          String value = nameValue[1];
          // Repeated parameter names each add their own matcher, in query order.
          requestDsl.getQueryParams().add(new MatcherDsl(name, "equals", value));
        }
      }
    }

    if (request.getHeaders() != null) {
      for (String headerName : request.getHeaders().getHeaderNames()) {
        // Headers named by isFilteredHeader are skipped, and only the first value of a
        // multi-valued header is kept.
        if (request.getHeaders().get(headerName) != null && !request.getHeaders().get(headerName).isEmpty() && !isFilteredHeader(headerName)) {
          requestDsl.getHeaders().add(new MatcherDsl(headerName, "equals", request.getHeaders().get(headerName).get(0)));
        }
      }
    }

    // When RawHttp finds no body, findBody takes everything after the first blank line of the raw
    // text instead.
    Optional<? extends BodyReader> requestBody = request.getBody();
    if (requestBody.isPresent()) {
      try {
        String requestBodyAsString = requestBody.get().asRawString(StandardCharsets.UTF_8);
        validateBody(requestDsl, requestBodyAsString);
      } catch (IOException e) {
        logger.warn("Failed to parse request body from rr pair request.");
      }
    } else {
      String body = findBody(rrPair.getRequest());
      if (body != null) {
        validateBody(requestDsl, body);
      }
    }

    ResponseDsl responseDsl = new ResponseDsl();
    if (rrPair.getResponses() != null && !rrPair.getResponses().isEmpty()) {
      // The flag is reused from the request step, so it is reset before validating the status
      // line.
      useDefault = false;
      //validate the status line, if incorrect status line then set default status line
      try {
        // Only the first entry of the responses list is converted; later entries are ignored.
        rawHttp.getMetadataParser().parseStatusLine(new ByteArrayInputStream(rrPair.getResponses().get(0).getBytes(StandardCharsets.UTF_8)));
      } catch (Exception ex) {
        logger.warn("Status line validation failed with msg: {}. Proceeding to use default status line for RR Pair.", ex.getMessage());
        useDefault = true;
      }

      try {
        RawHttpResponse response;
        if (useDefault) {
          //Use default status line
          response = rawHttp.parseResponse(DEFAULT_RR_STATUS_LINE).withBody(new StringBody(rrPair.getResponses().get(0)));
        } else {
          response = rawHttp.parseResponse(rrPair.getResponses().get(0));
        }
        if (response != null) {
          responseDsl.setStatus(response.getStatusCode());
          if (response.getHeaders() != null) {
            for (String headerName : response.getHeaders().getHeaderNames()) {
              if (!isFilteredHeader(headerName) && response.getHeaders().get(headerName) != null && !response.getHeaders().get(headerName).isEmpty()) {
                // As for the request, filtered headers are skipped and only the first value is
                // kept.
                responseDsl.getHeaders().add(new HttpHeader(headerName, response.getHeaders().get(headerName).get(0)));
              }
            }
          }
          Optional<? extends BodyReader> responseBody = response.getBody();
          if (responseBody.isPresent()) {
            // If reading the body throws an IOException, it is ignored and the content stays
            // unset.
            try {
              String bodyContent = responseBody.get().asRawString(StandardCharsets.UTF_8);
              // 5242880 is 5 * 1024 * 1024; the limit is checked on character count, not encoded
              // byte length.
              if (bodyContent.length() > 5242880) {
                throw new DslContentException(String.format("Body size cannot be bigger than 5MB (was %s).", bodyContent.length()));
              }
              responseDsl.setContent(bodyContent.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
              //do nothing
            }
          } else {
            String body = findBody(rrPair.getResponses().get(0));
            if (body != null) {
              if (body.length() > 5242880) {
                throw new DslContentException(String.format("Body size cannot be bigger than 5MB (was %s).", body.length()));
              }
              responseDsl.setContent(body.getBytes(StandardCharsets.UTF_8));
            }
          }
        }
      } catch (InvalidHttpResponse ex) {
        throw new DslContentException("No http response found inside rr pair.");
      }
    }


    return new GenericDsl(requestDsl, responseDsl);
  }

  /**
   * Enforces the same 5242880-character limit as responses, then adds a body matcher whose type
   * comes from getBodyMatcher.
   */
  private static void validateBody(RequestDsl requestDsl, String body) {
    if (body.length() > 5242880) {
      throw new DslContentException(String.format("Body size cannot be bigger than 5MB (was %s).", body.length()));
    }
    requestDsl.addBodyMatcher(new MatcherDsl(null, getBodyMatcher(body), body));
  }

  /**
   * Get a Document Builder for xml file processing.
   *
   * @return Document Builder
   * @throws ParserConfigurationException if the document builder could not be initialized correctly
   */
  public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
    // Coalescing merges CDATA sections into adjacent text nodes; a new factory and builder are
    // created on each call.
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setCoalescing(true);
    dbf.setFeature(DOC_BUILDER_FEATURE, true);
    return dbf.newDocumentBuilder();
  }

  /**
   * Parse the generic dsl to rr pairs.
   *
   * @param genericDsl generic dsl
   * @return the rr pair paths
   */
  protected static List<String> toRrPairs(List<GenericDsl> genericDsl) {
    return null;
  }

  @Override
  public boolean accepts(String dslOrPath) {
    // True only when the path exists, loading yields at least one pair and each pair has a
    // request; any exception, including a loading failure, gives false.
    try {
      File file = new File(dslOrPath);
      if (file.exists()) {
        List<RrPair> rrPairList = FileUtils.generateRrPairFromDirectory(Paths.get(dslOrPath));
        if (!isEmpty(rrPairList) && rrPairList.size() > 0) {
          for (RrPair rrPair : rrPairList) {
            if (rrPair.getRequest() == null) {
              return false;
            }
          }
          return true;
        }
      }
    } catch (Exception ex) {
      logger.debug("Not applicable for RR pair parser, skipping: {}", ex.getMessage());
    }
    return false;
  }

  @Override
  public DslType getType() {
    return DslType.RR_PAIR;
  }

  @Override
  public int getWeight() {
    return 0;
  }

  private static String findBody(String rawElement) {
    if (rawElement == null) {
      return null;
    }
    // A blank line is two CRLF or LFCR pairs in a row, two CRs or two LFs; e.g. "h: v\r\n\r\nbody"
    // yields "body".
    Pattern p = Pattern.compile("((\\n\\r)|(\\r\\n)){2}|(\\r){2}|(\\n){2}");
    Matcher m = p.matcher(rawElement);
    if (m.find()) {
      // indexOf finds the first occurrence of the matched separator text, so everything after it
      // is returned, possibly an empty string.
      return rawElement.substring(rawElement.indexOf(m.group(0)) + m.group(0).length());
    }
    return null;
  }

  /**
   * XML is tried first, so a body that parses as XML gets "equals_xml"; otherwise a body MAPPER
   * reads into a Map gets "equals_json", e.g. {"a":1}; anything else, and null, gets "equals".
   */
  private static String getBodyMatcher(String body) {
    if (body == null) {
      return "equals";
    }
    try {
      getDocumentBuilder().parse(new InputSource(new StringReader(body)));
      return "equals_xml";
    } catch (SAXException | ParserConfigurationException | IOException e) {
      logger.debug("RR pair request has non-xml body.");
      try {
        MAPPER.readValue(body, Map.class);
        return "equals_json";
      } catch (Exception ex) {
        logger.debug("RR pair request has non-json body.");
        return "equals";
      }
    }
  }

  private boolean isEmpty(final Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

}
