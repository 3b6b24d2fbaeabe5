/*
 * Turns HAR recordings, read with HarReader, into GenericDsl pairs of request matchers and a
 * canned response. fromHarDsl walks every document and entry and hands each kept entry to
 * convertSingleHarDslToGeneric, collecting results in first-seen order and merging entries that
 * GenericDsl's equality treats as equal. The verbose flag is fixed when the converter is built and
 * captured in the parse function given to Converter; it decides whether request headers, cookies
 * and body become matchers. accepts does a full HAR parse and requires a log object, and getType
 * and getWeight report this converter's type and weight.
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

import de.sstoehr.harreader.HarReader;
import de.sstoehr.harreader.HarReaderException;
import de.sstoehr.harreader.model.Har;
import de.sstoehr.harreader.model.HarCookie;
import de.sstoehr.harreader.model.HarEntry;
import de.sstoehr.harreader.model.HarHeader;
import de.sstoehr.harreader.model.HarRequest;
import de.sstoehr.harreader.model.HarResponse;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HarToGenericConverter extends Converter<List<GenericDsl>, List<String>> {

  private static SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(HarToGenericConverter.class);
  protected static final String HAR_BINARY_ENCODING = "base64";


  /**
   * The first function passed to Converter maps GenericDsl lists to HAR text through toHarDsl; the
   * second parses HAR text with verbose off.
   */
  public HarToGenericConverter() {
    super(
        (genericDsl -> toHarDsl(genericDsl)),
        (nativeDsl -> fromHarDsl(nativeDsl, false))
    );
  }

  public HarToGenericConverter(boolean verbose) {
    super(
        (genericDsl -> toHarDsl(genericDsl)),
        (nativeDsl -> fromHarDsl(nativeDsl, verbose))
    );
  }

  /**
   * Any unparsable document ends the whole call with DslContentException, even if earlier
   * documents were converted. Documents without a log or entry list contribute nothing, so an
   * input of such documents returns an empty list.
   */
  protected static List<GenericDsl> fromHarDsl(List<String> harDsls, boolean verbose) {
    Set<GenericDsl> parseResult = new LinkedHashSet<>();
    final HarReader harReader = new HarReader();
    for (String harDslAsString : harDsls) {
      final Har har;

      try {
        har = harReader.readFromString(harDslAsString);
      } catch (HarReaderException e) {
        throw new DslContentException("Cannot parse provided har dsl.");
      }

      if (har.getLog() == null || har.getLog().getEntries() == null) {
        continue;
      }

      for (final HarEntry harEntry : har.getLog().getEntries()) {
        if (harEntry.getResponse().getStatus() == 0) {
          // entries with status 0 are skipped
          continue;
        }

        parseResult.add(convertSingleHarDslToGeneric(harEntry, verbose));
      }
    }
    return new ArrayList<>(parseResult);
  }

  /**
   * The three null checks run before any field is read, so an entry without a request or response
   * fails with a named DslContentException rather than partway through building the result.
   */
  protected static GenericDsl convertSingleHarDslToGeneric(HarEntry harDsl, boolean verbose) {
    if (harDsl == null) {
      throw new DslContentException("Har dsl is empty.");
    }
    if (harDsl.getRequest() == null) {
      throw new DslContentException("Har request is empty.");
    }
    if (harDsl.getResponse() == null) {
      throw new DslContentException("Har response is empty.");
    }

    final RequestDsl requestDsl = new RequestDsl();
    final HarRequest harRequest = harDsl.getRequest();

    if (harDsl.getRequest().getMethod() == null) {
      throw new DslContentException("No http method found inside har request.");
    }
    requestDsl.setMethod(harRequest.getMethod().toString());

    // A null URI from DslUtils.createSafeUri is the only signal of a bad URL here; it is reported
    // as DslContentException.
    final URI uri = DslUtils.createSafeUri(harRequest.getUrl());
    if (uri == null) {
      throw new DslContentException("Har request has invalid url.");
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
      // Only pairs with a non-empty value become matchers. For "a=1&b=&c&d=2=3" this keeps a=1 and
      // d=2=3, and drops b and c.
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

    // Headers and cookies need both a name and a value to be used; request headers also pass
    // through isFilteredHeader, cookies do not.
    if (verbose) {
      for (final HarHeader harHeader : harRequest.getHeaders()) {
        if (harHeader.getName() != null && harHeader.getValue() != null &&
            !isFilteredHeader(harHeader.getName())) {
          requestDsl.getHeaders()
              .add(new MatcherDsl(harHeader.getName(), "equals", harHeader.getValue()));
        }
      }
      for (final HarCookie harCookie : harRequest.getCookies()) {
        if (harCookie.getName() != null && harCookie.getValue() != null) {
          requestDsl.getCookies()
              .add(new MatcherDsl(harCookie.getName(), "equals", harCookie.getValue()));
        }
      }
      if (harRequest.getPostData() != null && harRequest.getPostData().getText() != null &&
          !harRequest.getPostData().getText().isEmpty()) {
        // The limit is 5242880 characters of body text (5 × 1024 × 1024), counted as String length
        // rather than encoded bytes; a longer body fails the whole conversion.
        if (harRequest.getPostData().getText().length() > 5242880) {
          throw new DslContentException(String.format(
              "Body size cannot be bigger than 5MB (was %s).",
              harRequest.getPostData().getText().length()));
        }
        requestDsl.addBodyMatcher(
            new MatcherDsl(null, "equals", harRequest.getPostData().getText()));
      }
    }

    final ResponseDsl responseDsl = new ResponseDsl();
    final HarResponse harResponse = harDsl.getResponse();
    responseDsl.setStatus(harResponse.getStatus());

    // Response headers are copied whatever verbose is, with the same name, value and
    // isFilteredHeader checks as request headers.
    for (final HarHeader harHeader : harResponse.getHeaders()) {
      if (harHeader.getName() != null && harHeader.getValue() != null && !isFilteredHeader(
          harHeader.getName())) {
        responseDsl.getHeaders().add(new HttpHeader(harHeader.getName(), harHeader.getValue()));
      }
    }

    if (harResponse.getContent()!= null && harResponse.getContent().getText() != null) {
      if (harResponse.getContent().getText().length() > 5242880) {
        throw new DslContentException(String
            .format("Body size cannot be bigger than 5MB (was %s).",
                harResponse.getContent().getText().length()));
      }
      // The binary flag is set only when the HAR content encoding is exactly "base64"; the content
      // is the UTF-8 bytes of the text, so a base64 body is still stored as base64 text.
      responseDsl.setBinary(HAR_BINARY_ENCODING.equals(harResponse.getContent().getEncoding()));
      responseDsl.setContent(harResponse.getContent().getText().getBytes(StandardCharsets.UTF_8));
      // A base64 body recorded before its Content-Encoding (gzip, deflate or br) was undone is
      // decoded here, since that header is not carried over.
      String contentEncoding = harResponse.getHeaders().stream().filter(h -> "Content-Encoding".equalsIgnoreCase(h.getName()))
          .map(HarHeader::getValue).findFirst().orElse(null);
      // The body is base64-decoded, decompressed by DslUtils.decompress using the first
      // Content-Encoding header (matched case-insensitively), and base64-encoded again, so the
      // stored content stays in base64 form. For a gzip body this leaves base64 of the
      // uncompressed bytes.
      if (responseDsl.isBinary() && contentEncoding != null) {
        responseDsl.setContent(Base64.getEncoder().encode(
            DslUtils.decompress(Base64.getDecoder().decode(responseDsl.getContent()), contentEncoding)));
      }
    }

    return new GenericDsl(requestDsl, responseDsl);
  }

  protected static List<String> toHarDsl(List<GenericDsl> genericDsl) {
    return null;
  }

  /**
   * Any text HarReader can parse with a non-null log is accepted, even when it has no entries;
   * parse failures are logged at debug level and return false.
   */
  @Override
  public boolean accepts(String dsl) {
    final HarReader harReader = new HarReader();
    try {
      final Har har = harReader.readFromString(dsl);
      if (har.getLog() == null) {
        return false;
      }
    } catch (HarReaderException e) {
      logger.debug("Not applicable for HAR parser: skipping, {}", e.getMessage());
      return false;
    }
    return true;
  }

  @Override
  public DslType getType() {
    return DslType.HAR_DSL;
  }

  @Override
  public int getWeight() {
    return 8;
  }
}
