/*
 * Turns a WSDL into GenericDsl objects. It parses the WSDL with the soap-ws builder and walks
 * every binding, resolving each binding's endpoint through the ports of the WSDL services. For
 * each operation of a binding with an endpoint it builds a SoapOperationData carrying generated
 * request and response messages. Separate helpers check for a service element through DOM and
 * XPath, locate index.wsdl in an unpacked directory, write raw content to a temp file, and build
 * SOAP 1.1/1.2 HTTP headers and MatcherDsl objects for callers in the same package. Conversion
 * failures surface as DslContentException with a generic message, while the validation methods
 * return false instead of throwing.
 */
package com.elberen.blazesv.dsl.converter.utils;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.dsl.converter.exception.DslContentException;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.dsl.MatcherDsl;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.wsdl.Binding;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.reficio.ws.SoapContext;
import org.reficio.ws.builder.SoapBuilder;
import org.reficio.ws.builder.core.Wsdl;
import org.reficio.ws.legacy.WsdlUtilExt;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All members are static and no mutable state is kept, so methods can be called in any order; only
 * the logger and constants are shared.
 */
public class WsdlDslUtil {

    private static final SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(WsdlDslUtil.class);

    /**
     * getMainWsdlFilePath matches this as a case-insensitive filename suffix, so
     * "orders_INDEX.WSDL" matches too.
     */
    public static final String MAIN_WSDL_FILE_NAME_IN_BUNDLE = "index.wsdl";

    /**
     * Used as the SOAP 1.2 content type; getSoapHttpRequestHeaders may append an action parameter
     * to it.
     */
    public static final String MIME_TYPE_APPLICATION_XML = "application/soap+xml; charset=\"utf-8\"";
    public static final String MIME_TYPE_TEXT_XML = "text/xml; charset=\"utf-8\"";
    public static final String PROP_SOAP_ACTION_11 = "SOAPAction";
    public static final String PROP_SOAP_ACTION_12 = "action=";

    public static final String PROP_CONTENT_TYPE = "Content-Type";
    public static final String PROP_DELIMITER = "; ";
    /**
     * Absolute path: it matches only service elements that are direct children of a root element
     * named definitions.
     */
    private static final String XPATH_SERVICE = "/definitions/service";

    /**
     * Looks for service tag in wsdl.
     *
     * @param path path of wsdl
     * @return true if wsdl contains service tag else returns false
     */
    public static boolean isValidWsdlWithServiceTag(final Path path) {
        // Any read, parser-setup, XPath or parse error yields false instead of propagating.
        try {
            final DocumentBuilder docBuilder = getDocumentBuilder();
            final Document xmlDocument = docBuilder.parse(path.toFile());
            return hasServiceNode(xmlDocument);
        } catch (IOException | ParserConfigurationException | XPathExpressionException | SAXException e) {
            logger.debug("error validating wsdl for service node", e);
            return false;
        }
    }

    /**
     * Looks for service tag in wsdl content.
     *
     * @param fileContent content of wsdl
     * @return true if wsdl contains service tag else returns false
     */
    public static boolean isValidWsdlWithServiceTag(final String fileContent) {
        try {
            // Wrapping the string in an InputSource lets the same builder parse in-memory content.
            final StringReader reader = new StringReader(fileContent);
            final InputSource src = new InputSource(reader);
            final DocumentBuilder docBuilder = getDocumentBuilder();
            final Document xmlDocument = docBuilder.parse(src);
            return hasServiceNode(xmlDocument);
        } catch (IOException | ParserConfigurationException | XPathExpressionException | SAXException e) {
            logger.debug("error validating wsdl for service node", e);
            return false;
        }
    }

    private static final String DOC_BUILDER_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";

    private static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // With this feature enabled the parser rejects any document that has a DOCTYPE
        // declaration, so such a WSDL fails parsing and the validators return false.
        dbf.setFeature(DOC_BUILDER_FEATURE, true);
        return dbf.newDocumentBuilder();
    }

    private static boolean hasServiceNode(final Document xmlDocument) throws XPathExpressionException {
        // A fresh XPath is created per call, so nothing is shared between calls.
        final XPath xpath = XPathFactory.newInstance().newXPath();
        final NodeList nodes = (NodeList) xpath.compile(XPATH_SERVICE).evaluate(xmlDocument, XPathConstants.NODESET);
        // True as soon as at least one matching service node exists.
        return nodes != null && nodes.getLength() > 0;
    }

    /**
     * this method converts the wsdl and its dependent schema files into GenericDSL objects.
     */
    public static List<GenericDsl> convertToGenericDsl(final Path wsdlPath) {
        try {
            final Wsdl wsdl = parseWsdl(wsdlPath);
            // One entry per operation across all bindings that resolved an endpoint.
            final List<GenericDsl> parseResult = processWsdl(wsdl).stream() //
                                                                  .map(SoapOperationData::getGenericDsl)//
                                                                  .collect(Collectors.toList());
            // Duplicates are removed through GenericDsl equals/hashCode; the HashSet does not keep
            // the order of parseResult.
            final Set<GenericDsl> uniqueDsls = new HashSet<>();
            uniqueDsls.addAll(parseResult);
            return new ArrayList<>(uniqueDsls);
        } catch (final DslContentException e) {
            // Rethrown unchanged so errors already turned into DslContentException, for example by
            // parseWsdl, are not logged and wrapped a second time.
            throw e;
        } catch (final Exception e) {
            logger.error("failed to generate GenericDsl from wsdl {}", wsdlPath, e);
            throw new DslContentException("Failed to process wsdl file.");
        }
    }

    private static Wsdl parseWsdl(final Path wsdlPath) {
        try {
            // The path is passed as a file URL rather than as a string path.
            return Wsdl.parse(wsdlPath.toUri().toURL());
        } catch (final Exception e) {
            logger.error("error parsing Wsdl {} : ", wsdlPath, e);
            throw new DslContentException("Failed to process wsdl file.");
        }
    }

    /**
     * Finds index.wsdl from the extracted zip folder.
     */
    public static Path getMainWsdlFilePath(final Path dir) {
        // try-with-resources closes the directory stream; the walk starts at dir itself and
        // descends, and the first match met in walk order is returned when several files qualify.
        try (Stream<Path> walk = Files.walk(dir)) {
            if (walk != null) {
                final Optional<Path> indexWsdl = walk
                        .filter(f -> f.getFileName().toString().toLowerCase().endsWith(MAIN_WSDL_FILE_NAME_IN_BUNDLE.toLowerCase()))
                        .findFirst();
                if (indexWsdl.isPresent()) {
                    return indexWsdl.get();
                }
            }
        } catch (final IOException e) {
            logger.error("error reading index file from zip folder", e);
            throw new DslContentException("Failed to process wsdl file.");
        }
        // Reached when no file in the tree ends with index.wsdl.
        throw new DslContentException("Failed to process wsdl file.");
    }

    public static Path writeWsdlContentToFile(final String wsdlContent) {
        try {
            // The file goes to the default temp directory and its name ends in "_index.wsdl", so
            // getMainWsdlFilePath would match it; it is not deleted here.
            final File tempFile = File.createTempFile("temp_wsdl_", "_index.wsdl", null);
            Files.write(tempFile.toPath(), wsdlContent.getBytes(StandardCharsets.UTF_8));
            return tempFile.toPath();
        } catch (final Exception e) {
            logger.error("error writing uploaded content to tmp location. Content {} :", wsdlContent, e);
            throw new DslContentException("Failed to process wsdl file.");
        }
    }

    // -------------------------- private methods --------------------------
    /**
     * processes all bindings of the parsed wsdl and generates SoapOperationData objects.
     *
     * @param wsdl parsed wsdl.
     * @return list of SoapOperationData objects.
     */
    private static List<SoapOperationData> processWsdl(final Wsdl wsdl) {

        final List<SoapOperationData> soapOperationDataList = new ArrayList<>();
        final List<QName> bindingNames = wsdl.getBindings();
        // A binding with no endpoint adds an empty list and so contributes nothing.
        bindingNames.forEach(b -> soapOperationDataList.addAll(buildSoapOperationData(b, wsdl)));
        return soapOperationDataList;
    }

    /**
     * Builds the Soap operation data for a binding Name.
     */
    private static List<SoapOperationData> buildSoapOperationData(final QName bindingName, final Wsdl wsdl) {

        // Messages are generated without example content but with type and value comments.
        final SoapBuilder soapBuilder = wsdl.binding().name(bindingName)
                .find(SoapContext.builder().exampleContent(false).typeComments(true).valueComments(true).build());
        final Binding binding = soapBuilder.getBinding();

        // The endpoint is resolved before any operation is built; if it is absent, the whole
        // binding is skipped.
        final Optional<String> endPointOp = getEndpointUrl(wsdl, binding);
        if (endPointOp.isPresent()) {
            final String endPoint = endPointOp.get();
            final List<SoapOperationData> soapOpForBinding = new ArrayList<>();
            soapBuilder.getOperations().forEach(op -> {
                // Each operation gets its own data object; all operations of a binding share the
                // endpoint and SOAP version.
                final SoapOperationData data = new SoapOperationData(endPoint, isSoap12(binding));
                data.setRequest(soapBuilder.buildInputMessage(op));
                data.setResponse(soapBuilder.buildOutputMessage(op));
                data.setAction(op.getSoapAction());
                soapOpForBinding.add(data);
            });
            return soapOpForBinding;
        }
        logger.debug("Unable to find endpoint for binding {}. Ignoring binding", binding.getQName());
        return Collections.emptyList();
    }

    private static boolean isSoap12(final Binding binding) {
        return WsdlUtilExt.isSoap12(binding);
    }

    /**
     * Empty for bindings that are neither SOAP 1.1 nor 1.2, or that no service port references;
     * "/" when a port exists but has no SOAP endpoint address.
     */
    static Optional<String> getEndpointUrl(final Wsdl wsdl, final Binding binding) {
        Optional<String> result;
        // Only soap version <1.1 and 1.2> is supported. Other versions are ignored.
        if (!WsdlUtilExt.isValidSoapBinding(binding)) {
            logger.debug("Unable to detect soap binding version Only soap 1.1 and soap 1.2 is supported. {}", binding.getQName());
            result = Optional.empty();
        } else {
            final Optional<Port> port = getPortForBinding(wsdl, binding);
            if (port.isPresent()) {
                final String endPoint = WsdlUtilExt.getSoapEndpoint(port.get());
                if (endPoint == null) {
                    // default endpoint
                    logger.warn("Assigning default location to the binding because no service endpoint found for binding. {}",
                            binding.getQName());
                    // For example, a port bound to this binding whose SOAP address WsdlUtilExt
                    // cannot read yields "/".
                    result = Optional.of("/");
                } else {
                    result = Optional.of(endPoint);
                }
            } else {
                logger.error("No port (service endpoint) found for binding. {}", binding.getQName());
                result = Optional.empty();
            }
        }
        return result;
    }

    private static Optional<Port> getPortForBinding(final Wsdl wsdl, final Binding binding) {
        // Services are searched in the order getServices returns them; the first service with a
        // port for this binding wins.
        for (final Service service : wsdl.getServices()) {
            final Optional<Port> port = getPortForBinding(service, binding);
            if (port.isPresent()) {
                return port;
            }
        }
        return Optional.empty();
    }

    private static Optional<Port> getPortForBinding(final Service service, final Binding binding) {
        // Ports are matched by reference identity, not equals, so the Binding must be the same
        // instance the port refers to.
        return getPorts(service).stream().filter(p -> p.getBinding() == binding).findFirst();
    }

    private static Collection<Port> getPorts(final Service s) {
        return s.getPorts().values();
    }

    /**
     * For SOAP 1.1, "urn:getOrder" becomes the SOAPAction header "\"urn:getOrder\"", and null
     * becomes an empty value. For SOAP 1.2 the action moves into Content-Type, giving
     * application/soap+xml; charset="utf-8"; action="urn:getOrder", and null leaves the action
     * parameter off. Either way the map holds exactly one header.
     */
    static Map<String, String> getSoapHttpRequestHeaders(String soapAction, final boolean isSoap12) {

        final Map<String, String> headers = new LinkedHashMap<>();
        if (!isSoap12) {
            soapAction = soapAction != null ? "\"" + soapAction + "\"" : "";
            headers.put(PROP_SOAP_ACTION_11, soapAction);
        } else {
            String contentType = MIME_TYPE_APPLICATION_XML;
            if (soapAction != null) {
                contentType += "; action=" + "\"" + soapAction + "\"";
            }
            headers.put(PROP_CONTENT_TYPE, contentType);
        }
        return headers;
    }

    /**
     * SOAP 1.1 responses get text/xml and SOAP 1.2 responses get application/soap+xml, both
     * declaring utf-8.
     */
    static Map<String, String> getSoapHttpResponseHeaders(final boolean isSoap12) {

        final Map<String, String> headers = new LinkedHashMap<>();
        if (!isSoap12) {
            headers.put(PROP_CONTENT_TYPE, MIME_TYPE_TEXT_XML);
        } else {
            headers.put(PROP_CONTENT_TYPE, MIME_TYPE_APPLICATION_XML);
        }
        return headers;
    }

    static MatcherDsl createSoapUrlMatcher(final String serviceUrl) {
        // The url key with equals_url compares the request URL with the resolved service endpoint.
        return createMatcher("url", "equals_url", serviceUrl);
    }

    static MatcherDsl createSoapHeaderMatcher(final String key, final String value) {
        // equals_insensitive compares the header value regardless of case.
        return createMatcher(key, "equals_insensitive", value);
    }

    static MatcherDsl createSoapBodyMatcher(final String postRequestData) {
        // The key is null because equals_xml compares the whole request body rather than a named
        // field.
        return createMatcher(null, "equals_xml", postRequestData);
    }

    /**
     * The arguments are passed to MatcherDsl in key, matcher, value order.
     */
    private static MatcherDsl createMatcher(final String key, final String matcher, final String value) {
        return new MatcherDsl(key, matcher, value);
    }

}
