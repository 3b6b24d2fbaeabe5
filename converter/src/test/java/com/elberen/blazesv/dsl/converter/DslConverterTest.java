/*
 * Runs each supported input format end to end through a DslConverter that has every converter
 * registered. Inputs come from test resources under /dsl, from ZIP archives built in memory, or
 * from inline JSON. Each test calls convertDsl with bytes, a file name and a ConversionType, then
 * asserts fields of the returned GenericDsl list. Several tests write the result back with
 * getNativeDsl and convert it again, to check that meaning survives the round trip. The
 * privateCloud flag of the builder changes how host and path are filled, and the tests that pass
 * true rely on that. The last tests pin exact error messages and check that a rejected ZIP leaves
 * no files in the system temporary directory.
 */
package com.elberen.blazesv.dsl.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elberen.blazesv.dsl.converter.DslConverter.ConversionType;
import com.elberen.blazesv.dsl.converter.exception.DslContentException;
import com.elberen.blazesv.dsl.converter.utils.FileUtils;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.elberen.blazesv.entity.api.dto.dsl.RequestDsl;
import com.elberen.blazesv.entity.api.dto.dsl.SampleBodyTreeNode;
import com.elberen.blazesv.entity.api.dto.enums.DslType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** One test per conversion job, through DslConverter built as ConverterConfig builds it. */
class DslConverterTest {

    /**
     * Registers all ten converters; privateCloud is the only setting that varies between tests.
     */
    static DslConverter converter(boolean privateCloud) {
        return DslConverter.builder()
                .withRrPairConverter().withSwagger3Converter().withSwagger2Converter().withTaurusConverter()
                .withCodeSvConverter().withWiremockConverter().withHarConverter().withWsdlConverter()
                .withInspectionDataConverter().withMockLabConverter()
                .forPrivateCloud(privateCloud)
                .build();
    }

    static byte[] resource(String name) throws IOException {
        // Reads a classpath file under /dsl/. A missing resource gives a null stream and fails on
        // readAllBytes.
        try (InputStream in = DslConverterTest.class.getResourceAsStream("/dsl/" + name)) {
            return in.readAllBytes();
        }
    }

    static List<GenericDsl> convert(String name, ConversionType type) throws IOException {
        // Uses the public-cloud converter and passes the resource name through as the file name.
        return converter(false).convertDsl(resource(name), name, type);
    }

    static String body(GenericDsl dsl) {
        // Decodes the response content as UTF-8. For binary responses this content is base64 text,
        // which is why tests compare it with strings such as "AQID".
        return new String(dsl.getResponseDsl().getContent(), StandardCharsets.UTF_8);
    }

    static byte[] zip(Map<String, String> files) {
        // Builds the archive in memory from path-to-content entries; paths with '/' put files in
        // folders.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.createZipFromMap(files, out);
        return out.toByteArray();
    }

    @Test
    void rrPairZipGivesOneDslPerRequestWithItsOwnResponse() {
        RrPair first = new RrPair();
        first.setRequest("GET /users?id=1 HTTP/1.1\nHost: api.example.com\nAccept: text/plain");
        first.setResponses(Arrays.asList("HTTP/1.1 200 OK\nContent-Type: text/plain\n\nfirst"));
        RrPair second = new RrPair();
        second.setRequest("HEAD /status HTTP/1.1\nHost: api.example.com\nAccept: */*");
        second.setResponses(Arrays.asList("HTTP/1.1 204 No Content\nX-Id: 2\n\n"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.createZipFromRrPairList(Arrays.asList(first, second), out);

        List<GenericDsl> dsls = converter(false).convertDsl(out.toByteArray(), "pairs.zip", ConversionType.SIMPLE);

        assertEquals(2, dsls.size());
        GenericDsl users = dsls.stream().filter(d -> "GET".equals(d.getRequestDsl().getMethod())).findFirst().get();
        assertEquals("http://api.example.com", users.getRequestDsl().getHost());
        assertEquals("/users", users.getRequestDsl().getPath());
        assertEquals(new MatcherDsl("url", "equals_url", "http://api.example.com/users"), users.getRequestDsl().getUrl());
        assertEquals(List.of(new MatcherDsl("id", "equals", "1")), users.getRequestDsl().getQueryParams());
        // The Host header feeds the URL, so Accept is the only header matcher left.
        assertEquals(List.of(new MatcherDsl("Accept", "equals", "text/plain")), users.getRequestDsl().getHeaders());
        assertEquals(200, users.getResponseDsl().getStatus());
        assertEquals("first", body(users));
        GenericDsl status = dsls.stream().filter(d -> "HEAD".equals(d.getRequestDsl().getMethod())).findFirst().get();
        // A HEAD pair with an empty 204 body still converts, and the X-Id response header is kept.
        assertEquals(204, status.getResponseDsl().getStatus());
        assertEquals("X-Id", status.getResponseDsl().getHeaders().get(0).getName());
    }

    @Test
    void rrPairBodiesGetJsonAndXmlMatchers() {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("a/order-req.json", "POST /orders HTTP/1.1\nHost: shop\nContent-Type: application/json\n\n{\"n\":1}");
        files.put("a/order-rsp1.json", "HTTP/1.1 201 Created\n\n{\"id\":5}");
        files.put("b/doc-req.xml", "POST /docs HTTP/1.1\nHost: shop\n\n<doc><n>1</n></doc>");
        files.put("b/doc-rsp1.xml", "HTTP/1.1 200 OK\n\n<ok/>");

        List<GenericDsl> dsls = converter(true).convertDsl(zip(files), "bodies.zip", ConversionType.SIMPLE);

        Map<String, GenericDsl> byPath = dsls.stream().collect(Collectors.toMap(d -> d.getRequestDsl().getPath(), d -> d));
        // The JSON request body becomes an equals_json body matcher with a null key and the body
        // text as its value.
        assertEquals(new MatcherDsl(null, "equals_json", "{\"n\":1}"), byPath.get("/orders").getRequestDsl().getBodyMatchers().get(0));
        assertEquals("{\"id\":5}", body(byPath.get("/orders")));
        // The XML request body gets an equals_xml matcher and its response body is kept as
        // written.
        assertEquals("equals_xml", byPath.get("/docs").getRequestDsl().getBodyMatchers().get(0).getMatcherName());
        assertEquals("<ok/>", body(byPath.get("/docs")));
    }

    @Test
    void openApi3GivesOneDslPerOperationAndResponse() throws IOException {
        // The spec yields three DSLs, one per operation and response, in the order the assertions
        // index them.
        List<GenericDsl> dsls = convert("openapi3.yaml", ConversionType.SIMPLE);

        assertEquals(3, dsls.size());
        GenericDsl pet = dsls.get(0);
        // The path parameter becomes "[^/]+" in a matches_url matcher, built on the spec's server
        // URL.
        assertEquals(new MatcherDsl("url", "matches_url", "https://pets.example.com/v1/pets/[^/]+"), pet.getRequestDsl().getUrl());
        assertEquals(200, pet.getResponseDsl().getStatus());
        // The response body is generated from the schema, so this checks the exact generated JSON.
        assertEquals("{\"id\":12,\"name\":\"Rex\",\"vaccinated\":true,\"tags\":[\"ab\"]}", body(pet));
        assertEquals(404, dsls.get(1).getResponseDsl().getStatus());
        GenericDsl created = dsls.get(2);
        // The third operation's request carries a Content-Type header that matches ".*", and its
        // response has no headers.
        assertTrue(created.getRequestDsl().getHeaders().contains(new MatcherDsl("Content-Type", "matches", ".*")),
                created.getRequestDsl().getHeaders().toString());
        assertTrue(created.getResponseDsl().getHeaders().isEmpty());
    }

    @Test
    void openApi3ZipBundleIsReadFromItsIndexFile() throws IOException {
        String spec = new String(resource("openapi3.yaml"), StandardCharsets.UTF_8);
        List<GenericDsl> dsls = converter(false).convertDsl(zip(Map.of("index.yaml", spec)), "bundle.zip", ConversionType.SIMPLE);
        assertEquals(3, dsls.size());
    }

    @Test
    void swagger2UsesTheHttpsSchemeAndTheExampleBuilder() throws IOException {
        List<GenericDsl> dsls = convert("swagger2.json", ConversionType.SIMPLE);

        assertEquals(1, dsls.size());
        RequestDsl request = dsls.get(0).getRequestDsl();
        // The Swagger 2 base URL uses the https scheme, and the path parameter becomes "[^/]+".
        assertEquals(new MatcherDsl("url", "matches_url", "https://store.example.com/api/orders/[^/]+"), request.getUrl());
        // A query parameter with no fixed value becomes a matcher on ".*".
        assertEquals(List.of(new MatcherDsl("verbose", "matches", ".*")), request.getQueryParams());
        assertEquals("{\"id\":5,\"state\":\"op\",\"paid\":true,\"tags\":[\"ab\"]}", body(dsls.get(0)));
    }

    @Test
    void taurusRecordingAddsHeadersAndBodyOnlyWhenVerbose() throws IOException {
        // The same recording is converted twice, once per ConversionType, to compare the two
        // results.
        GenericDsl simple = convert("taurus.json", ConversionType.SIMPLE).get(0);
        List<GenericDsl> verbose = convert("taurus.json", ConversionType.VERBOSE);

        assertEquals(1, verbose.size());
        assertEquals("GET", simple.getRequestDsl().getMethod());
        assertEquals("http://api.example.com:8080", simple.getRequestDsl().getHost());
        // Query values are kept as recorded and in recorded order; the "t" value is not decoded.
        assertEquals(List.of(new MatcherDsl("fields", "equals", "name"), new MatcherDsl("t", "equals", "YQ==")), simple.getRequestDsl().getQueryParams());
        // SIMPLE adds no header matchers, whereas VERBOSE adds the recorded Accept header and an
        // equals body matcher for "ping".
        assertTrue(simple.getRequestDsl().getHeaders().isEmpty());
        assertEquals(List.of(new MatcherDsl("Accept", "equals", "application/json")), verbose.get(0).getRequestDsl().getHeaders());
        assertEquals(List.of(new MatcherDsl(null, "equals", "ping")), verbose.get(0).getRequestDsl().getBodyMatchers());
        assertEquals("{\"name\":\"Ann\"}", body(simple));
    }

    @Test
    void codeSvConvertsToGenericAndBackToAnEqualDsl() throws IOException {
        DslConverter converter = converter(false);
        // Expects a PUT to an exact localhost:9090 URL with basic-auth user "bob".
        GenericDsl dsl = convert("codesv.json", ConversionType.SIMPLE).get(0);

        assertEquals("PUT", dsl.getRequestDsl().getMethod());
        assertEquals(new MatcherDsl("url", "equals_url", "http://localhost:9090/items/3"), dsl.getRequestDsl().getUrl());
        assertEquals("bob", dsl.getRequestDsl().getCredentials().getUsername());
        assertEquals("AQID", body(dsl));
        // The response body is binary, so its content is base64 text. Its charset and status
        // message are read from the input.
        assertTrue(dsl.getResponseDsl().isBinary());
        assertEquals("ISO-8859-1", dsl.getResponseDsl().getCharset());
        assertEquals("OK", dsl.getResponseDsl().getStatusMessage());

        String codeSv = converter.getNativeDsl(DslType.CODESV_DSL, dsl);
        List<GenericDsl> back = converter.convertDsl(codeSv.getBytes(StandardCharsets.UTF_8), "again.json", ConversionType.SIMPLE);
        // Writing to the CodeSV format and reading the result back must give a list equal to the
        // original DSL, field for field.
        assertEquals(List.of(dsl), back);
    }

    @Test
    void wiremockMappingKeepsItsMeaningThereAndBack() throws IOException {
        DslConverter converter = converter(true);
        GenericDsl dsl = converter.convertDsl(resource("wiremock.json"), "wiremock.json", ConversionType.SIMPLE).get(0);

        RequestDsl request = dsl.getRequestDsl();
        assertEquals(new MatcherDsl("url", "equals_url", "http://localhost/api/orders"), request.getUrl());
        assertEquals("secret", request.getCredentials().getPassword());
        // The cookie matcher keeps its "contains" name and value.
        assertEquals(List.of(new MatcherDsl("session", "contains", "abc")), request.getCookies());
        assertEquals("equals_json", request.getBodyMatchers().get(0).getMatcherName());
        assertEquals("Created", dsl.getResponseDsl().getStatusMessage());

        String wiremock = converter.getNativeDsl(DslType.WIREMOCK_DSL, dsl);
        // Compares the body matchers with those of a fresh conversion after getNativeDsl has run,
        // so writing back must not change the DSL it is given.
        assertEquals(converter.convertDsl(resource("wiremock.json"), "wiremock.json", ConversionType.SIMPLE).get(0)
                .getRequestDsl().getBodyMatchers(), request.getBodyMatchers());
        GenericDsl back = converter.convertDsl(wiremock.getBytes(StandardCharsets.UTF_8), "back.json", ConversionType.SIMPLE).get(0);
        assertEquals(request.getUrl(), back.getRequestDsl().getUrl());
        assertEquals(request.getHeaders(), back.getRequestDsl().getHeaders());
        assertEquals(request.getQueryParams(), back.getRequestDsl().getQueryParams());
        assertEquals(request.getCookies(), back.getRequestDsl().getCookies());
        assertEquals(request.getCredentials(), back.getRequestDsl().getCredentials());
        // After the round trip only the body matcher's value is compared, not the whole matcher.
        assertEquals(request.getBodyMatchers().get(0).getMatchingValue(), back.getRequestDsl().getBodyMatchers().get(0).getMatchingValue());
        assertEquals(dsl.getResponseDsl(), back.getResponseDsl());
        // The native id survives the round trip.
        assertEquals(dsl.getNativeId(), back.getNativeId());

        // An exact URL with a query comes in as path "/a/b" plus a query matcher x=1.
        String withQuery = "{\"request\":{\"method\":\"GET\",\"url\":\"/a/b?x=1\"},\"response\":{\"status\":200}}";
        GenericDsl queried = converter.convertDsl(withQuery.getBytes(StandardCharsets.UTF_8), "q.json", ConversionType.SIMPLE).get(0);
        assertEquals("/a/b", queried.getRequestDsl().getPath());
        String queriedBack = converter.getNativeDsl(DslType.WIREMOCK_DSL, queried);
        // On the way back the path is written as "urlPath", not as a full "url" with the query.
        assertTrue(queriedBack.contains("\"urlPath\" : \"/a/b\""), queriedBack);
        GenericDsl again = converter.convertDsl(queriedBack.getBytes(StandardCharsets.UTF_8), "q.json", ConversionType.SIMPLE).get(0);
        // Reading that output again restores the same URL matcher and the x=1 query matcher.
        assertEquals(queried.getRequestDsl().getUrl(), again.getRequestDsl().getUrl());
        assertEquals(List.of(new MatcherDsl("x", "equals", "1")), again.getRequestDsl().getQueryParams());
    }

    @Test
    void wiremockBinaryBodyAndProxyGoThereAndBack() {
        DslConverter converter = converter(true);
        // The mapping has a path pattern, a base64 body and a proxy base URL, all of which must
        // survive the round trip.
        String mapping = "{\"request\":{\"method\":\"GET\",\"urlPathPattern\":\"/files/.*\"},"
                + "\"response\":{\"status\":200,\"base64Body\":\"AQID\",\"proxyBaseUrl\":\"http://origin:81\"}}";
        GenericDsl dsl = converter.convertDsl(mapping.getBytes(StandardCharsets.UTF_8), "m.json", ConversionType.SIMPLE).get(0);

        assertTrue(dsl.getResponseDsl().isBinary());
        assertEquals("AQID", body(dsl));
        // The proxy base URL is kept on the response as its proxy URL.
        assertEquals("http://origin:81", dsl.getResponseDsl().getProxyUrl());
        String wiremock = converter.getNativeDsl(DslType.WIREMOCK_DSL, dsl);
        assertTrue(wiremock.contains("\"urlPathPattern\" : \"/files/.*\""), wiremock);
        assertTrue(wiremock.contains("\"proxyBaseUrl\" : \"http://origin:81\""), wiremock);
        GenericDsl back = converter.convertDsl(wiremock.getBytes(StandardCharsets.UTF_8), "m.json", ConversionType.SIMPLE).get(0);
        assertEquals(dsl.getResponseDsl(), back.getResponseDsl());
    }

    @Test
    void harAddsHeadersCookiesAndBodyWhenVerboseDecodesBodiesAndSkipsStatusZero() throws IOException {
        // Per the test name, the status-zero entry is skipped, which leaves two DSLs.
        List<GenericDsl> simple = convert("traffic.har", ConversionType.SIMPLE);
        GenericDsl verbose = convert("traffic.har", ConversionType.VERBOSE).get(0);

        assertEquals(2, simple.size());
        // SIMPLE leaves cookies out even though the recording has them.
        assertTrue(simple.get(0).getRequestDsl().getCookies().isEmpty());
        // The second response was deflate-encoded; its decoded text is stored base64-encoded in
        // the content.
        assertEquals("hello deflate", new String(Base64.getDecoder().decode(simple.get(1).getResponseDsl().getContent()), StandardCharsets.UTF_8));
        assertEquals(List.of(new MatcherDsl("Accept", "equals", "*/*")), verbose.getRequestDsl().getHeaders());
        assertEquals(List.of(new MatcherDsl("sid", "equals", "s1")), verbose.getRequestDsl().getCookies());
        assertEquals(List.of(new MatcherDsl(null, "equals", "add")), verbose.getRequestDsl().getBodyMatchers());
        assertTrue(verbose.getResponseDsl().isBinary());
        // The gzip-encoded response is likewise decoded, stored as base64 and flagged as binary.
        assertEquals("hello gzip", new String(Base64.getDecoder().decode(verbose.getResponseDsl().getContent()), StandardCharsets.UTF_8));
        // Exactly one response header is expected after conversion.
        assertEquals(1, verbose.getResponseDsl().getHeaders().size());

        // With the private-cloud flag the host keeps its https scheme, and the query matchers keep
        // their recorded order.
        RequestDsl privateCloud = converter(true).convertDsl(resource("traffic.har"), "traffic.har", ConversionType.SIMPLE).get(0).getRequestDsl();
        assertEquals("https://shop.example.com", privateCloud.getHost());
        assertEquals("/cart", privateCloud.getPath());
        assertEquals(List.of(new MatcherDsl("id", "equals", "9"), new MatcherDsl("t", "equals", "YQ==")), privateCloud.getQueryParams());
    }

    @Test
    void wsdlGivesOneDslPerOperationWithSoapHeaders() throws IOException {
        List<GenericDsl> dsls = convert("calculator.wsdl", ConversionType.SIMPLE);

        // Keyed by path; the two endpoints "/soap11" and "/soap12" give one entry each.
        Map<String, GenericDsl> byPath = dsls.stream().collect(Collectors.toMap(d -> d.getRequestDsl().getPath(), d -> d));
        assertEquals(2, byPath.size());
        GenericDsl soap11 = byPath.get("/soap11");
        assertEquals("POST", soap11.getRequestDsl().getMethod());
        // The SOAP 1.1 operation gets a SOAPAction header first and an equals_xml body matcher.
        assertEquals("SOAPAction", soap11.getRequestDsl().getHeaders().get(0).getKey());
        assertEquals("equals_xml", soap11.getRequestDsl().getBodyMatchers().get(0).getMatcherName());
        assertTrue(body(soap11).contains("AddResponse"));
        // On the SOAP 1.2 endpoint the first header instead carries the application/soap+xml media
        // type.
        assertTrue(byPath.get("/soap12").getRequestDsl().getHeaders().get(0).getMatchingValue().startsWith("application/soap+xml"));
    }

    @Test
    void wsdlZipIsReadFromItsIndexFile() throws IOException {
        String wsdl = new String(resource("calculator.wsdl"), StandardCharsets.UTF_8);
        List<GenericDsl> dsls = converter(false).convertDsl(zip(Map.of("index.wsdl", wsdl)), "calc.zip", ConversionType.SIMPLE);
        assertEquals(2, dsls.size());
    }

    @Test
    void inspectionDataSkipsStatusZeroAndDecodesBodies() throws IOException {
        // VERBOSE is used so that headers and the request body become matchers.
        List<GenericDsl> dsls = convert("inspection.json", ConversionType.VERBOSE);

        assertEquals(1, dsls.size());
        RequestDsl request = dsls.get(0).getRequestDsl();
        assertEquals("POST", request.getMethod());
        // Query matchers keep their input order; the "t" value stays as given.
        assertEquals(List.of(new MatcherDsl("lang", "equals", "en"), new MatcherDsl("t", "equals", "YQ=="), new MatcherDsl("debug", "equals", "1")),
                request.getQueryParams());
        assertEquals(List.of(new MatcherDsl("X-Req", "equals", "r")), request.getHeaders());
        // The form-encoded request body becomes a single equals body matcher on the raw text.
        assertEquals(List.of(new MatcherDsl(null, "equals", "user=ann")), request.getBodyMatchers());
        assertEquals("ok", body(dsls.get(0)));
        assertEquals(1, dsls.get(0).getResponseDsl().getHeaders().size());
    }

    @Test
    void mockLabExportGoesThroughTheWiremockParser() throws IOException {
        // The export has two mappings and goes through the same path as a single mapping file.
        List<GenericDsl> dsls = convert("mocklab.json", ConversionType.SIMPLE);

        assertEquals(2, dsls.size());
        assertEquals("pong", body(dsls.get(0)));
        assertEquals(new MatcherDsl("url", "matches_url", "http://localhost/items/[0-9]+"), dsls.get(1).getRequestDsl().getUrl());
        assertEquals(204, dsls.get(1).getResponseDsl().getStatus());
    }

    @Test
    void genericDslGoesThereAndBackAndOnlyPublicCloudFillsHostAndPath() {
        // A GenericDsl JSON with only a method, an exact URL and a status.
        String json = "{\"requestDsl\":{\"method\":\"GET\",\"url\":{\"key\":\"url\",\"matcherName\":\"equals_url\","
                + "\"matchingValue\":\"https://api.example.com:8443/v2/items\"}},\"responseDsl\":{\"status\":200}}";
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);

        GenericDsl publicDsl = converter(false).convertDsl(bytes, "g.json", ConversionType.SIMPLE).get(0);
        GenericDsl privateDsl = converter(true).convertDsl(bytes, "g.json", ConversionType.SIMPLE).get(0);

        assertEquals("https://api.example.com:8443", publicDsl.getRequestDsl().getHost());
        assertEquals("/v2/items", publicDsl.getRequestDsl().getPath());
        // The private-cloud converter leaves host and path null, and that state is what the round
        // trip below must keep.
        assertNull(privateDsl.getRequestDsl().getHost());
        assertNull(privateDsl.getRequestDsl().getPath());
        String back = converter(true).getNativeDsl(DslType.GENERIC_DSL, privateDsl);
        assertEquals(privateDsl, converter(true).convertDsl(back.getBytes(StandardCharsets.UTF_8), "g.json", ConversionType.SIMPLE).get(0));
    }

    @Test
    void sampleBodyTreesListNodesAndLeaves() {
        // A JSON object with a nested object and an array, and an XML element with two children.
        List<SampleBodyTreeNode> json = new JsonConverterToTree().traverse("{\"user\":{\"name\":\"Ann\",\"tags\":[\"a\"]}}");
        List<SampleBodyTreeNode> xml = new XmlConverterToTree().traverse("<user><name>Ann</name><age>3</age></user>");

        // Objects are listed as NODE entries and scalar values as LEAF entries.
        assertTrue(json.stream().anyMatch(n -> "user".equals(n.getName()) && "NODE".equals(n.getNodeType())), json.toString());
        assertTrue(json.stream().anyMatch(n -> "name".equals(n.getName()) && "LEAF".equals(n.getNodeType())), json.toString());
        assertEquals("user", xml.get(0).getName());
        // The root element comes first, and "age" is expected to carry parent id 1.
        assertTrue(xml.stream().anyMatch(n -> "age".equals(n.getName()) && n.getParentId() == 1), xml.toString());
    }

    @Test
    void errorsAreWordedAsTheCodeWordsThem() {
        DslConverter converter = converter(false);
        // Plain text matches no format and gets this exact message.
        assertEquals("Unknown dsl format.", assertThrows(DslContentException.class,
                () -> converter.convertDsl("just text".getBytes(StandardCharsets.UTF_8), "x.txt", ConversionType.SIMPLE)).getMessage());
        // A method given as an array fails to map and is reported as invalid JSON.
        assertEquals("Generic dsl string is not a valid json.", assertThrows(DslContentException.class,
                () -> converter.convertDsl("{\"requestDsl\":{\"method\":[1,2]},\"responseDsl\":{}}".getBytes(StandardCharsets.UTF_8),
                        "g.json", ConversionType.SIMPLE)).getMessage());
        // A CodeSV document with no request gets its own message.
        assertEquals("CodeSV request is empty.", assertThrows(DslContentException.class,
                () -> converter.convertDsl("{\"type\":\"CODESV\"}".getBytes(StandardCharsets.UTF_8), "c.json", ConversionType.SIMPLE)).getMessage());
        // A non-numeric status inside a "mappings" list fails WireMock validation.
        assertEquals("Wiremock dsl is not valid.", assertThrows(DslContentException.class,
                () -> converter.convertDsl("{\"mappings\":[{\"request\":{\"method\":\"GET\"},\"response\":{\"status\":\"x\"}}]}"
                        .getBytes(StandardCharsets.UTF_8), "w.json", ConversionType.SIMPLE)).getMessage());
        // well-formed, but the port's binding cannot be resolved: its prefix is not declared
        String missingBinding = "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"urn:t\">"
                + "<service name=\"S\"><port name=\"P\" binding=\"tns:Missing\"/></service></definitions>";
        assertEquals("Failed to process wsdl file.", assertThrows(DslContentException.class,
                () -> converter.convertDsl(missingBinding.getBytes(StandardCharsets.UTF_8), "bad.wsdl", ConversionType.SIMPLE)).getMessage());
        // Writing back a null DSL is rejected with this message.
        assertEquals("Invalid generic dsl.", assertThrows(DslContentException.class,
                () -> converter.getNativeDsl(DslType.WIREMOCK_DSL, null)).getMessage());
        // Null input bytes give an empty list, not an exception.
        assertTrue(converter.convertDsl(null, "none", ConversionType.SIMPLE).isEmpty());
    }

    static List<String> zipLeftovers() throws IOException {
        // Lists the names in the system temporary directory that match the ZIP's own name or a
        // "temp<digits>zip" name. The directory stream is closed on return.
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            return files.map(f -> f.getFileName().toString()).filter(n -> n.startsWith("notes.zip") || n.matches("temp\\d+zip"))
                    .collect(Collectors.toList());
        }
    }

    @Test
    void aZipThatNoConverterTakesLeavesNothingInTheTempFolder() throws IOException {
        List<String> before = zipLeftovers();
        assertThrows(DslContentException.class,
                () -> converter(false).convertDsl(zip(Map.of("notes.txt", "just text")), "notes.zip", ConversionType.SIMPLE));
        // The temporary listing must match the one taken before, so extracted copies are removed
        // even when conversion fails.
        assertEquals(before, zipLeftovers());
    }
}
