/*
 * Stand-in server: a plain, in-memory replacement for the servers behind the client module (the
 * service-virtualization API, the v4 account and folder API, telemetry, and the data and metrics
 * API), for tests and the client example. It is not the real service.
 */
package com.elberen.blazesv.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Answers every path the client services build, from what was sent to it. Resources live in
 * collections keyed by their path; ids are assigned on create. A request without credentials gets
 * 401 and an unknown id 404, both with {"error": ...}. Start: {@code java -jar stand-in-server.jar [port]}.
 */
public class StandInServer implements HttpHandler {

    /** Inspection data larger than this is refused with 413. */
    public static final int MAX_INSPECTION_BYTES = 64 * 1024;

    private static final String WS = "/api/v1/workspaces/";
    private static final Pattern WORKSPACE_PATH = Pattern.compile("/api/v1/workspaces/(\\d+)/(.+?)/?");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Map<String, ObjectNode>> collections = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final HttpServer server;

    public StandInServer(HttpServer server) {
        this.server = server;
        seed();
        server.createContext("/", this);
        server.start();
    }

    /** Starts on 127.0.0.1 and the given port (0 for a free one). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Stand-in server listening on " + server.url());
    }

    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The items stored under a collection path, e.g. "/loaddata" or "/api/v1/workspaces/1/services". */
    public Collection<ObjectNode> items(String collectionPath) {
        return collection(collectionPath).values();
    }

    private void seed() {
        ObjectNode user = object("id", 1, "email", "user@example.com");
        user.putArray("workspaces").add(object("id", 1, "name", "Default workspace"));
        create("/api/v1/user", object("user", user));
        create(WS + "1/sv/bridges", object("name", "bridge-1", "status", "CONNECTED"));
        create(WS + "1/blazevses", object("name", "vse-1", "status", "RUNNING"));
        create("/api/v4/admin/accounts", object("name", "Acme", "plaEnabled", "true", "calculateTelemetry", "true"));
        create("/api/v4/admin/accounts", object("name", "Globex", "plaEnabled", "false", "calculateTelemetry", "true"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Credentials are only checked for presence: any Authorization, Client-id or Cookie
            // header lets the request through, whatever its value, so a wrong token or key still
            // gets a normal answer. The real service validates credentials and answers 401 for
            // invalid ones. Only a request with none of the three headers gets 401 here.
            if (!exchange.getRequestHeaders().containsKey("Authorization") && !exchange.getRequestHeaders().containsKey("Client-id")
                    && !exchange.getRequestHeaders().containsKey("Cookie")) {
                send(exchange, 401, object("error", "Full authentication is required to access this resource"));
                return;
            }
            try {
                Object answer = route(exchange, method, path, query, body);
                if (answer instanceof byte[]) {
                    exchange.sendResponseHeaders(200, ((byte[]) answer).length);
                    exchange.getResponseBody().write((byte[]) answer);
                } else if (answer == null) {
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    send(exchange, 200, (JsonNode) answer);
                }
            } catch (ApiError e) {
                send(exchange, e.status, e.body);
            } catch (RuntimeException | IOException e) {
                send(exchange, 400, object("error", String.valueOf(e.getMessage())));
            }
        }
    }

    private Object route(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body) throws IOException {
        if (path.equals("/loaddata")) {
            JsonNode event = mapper.readTree(body);
            if (event.path("writeKey").asText("").isEmpty()) {
                throw new ApiError(400, object("message", "writeKey is required"));
            }
            create(path, (ObjectNode) event);
            return object("message", "Event accepted");
        }
        if (path.startsWith("/data/api/v1/workspaces/")) {
            if (path.contains("/inspection-data/") && body.length > MAX_INSPECTION_BYTES) {
                throw new ApiError(413, object("error", "Inspection data is too large"));
            }
            create(path, (ObjectNode) mapper.readTree(body));
            return wrap(mapper.valueToTree("stored"));
        }
        if (path.equals("/reports/api/v1/dimensions")) {
            return wrap(dimensions(mapper.readTree(body), query));
        }
        if (path.startsWith("/files/")) {
            return found(files.get(path), path);
        }
        if (path.startsWith("/api/v4/")) {
            return v4(exchange, method, path, query, body);
        }
        if (path.equals("/api/v1/user")) {
            return wrap(items(path).iterator().next());
        }
        if (path.equals("/api/v1/user/blazevses")) {
            ArrayNode all = mapper.createArrayNode();
            collections.entrySet().stream().filter(e -> e.getKey().endsWith("/blazevses")).forEach(e -> all.addAll(e.getValue().values()));
            return wrap(all);
        }
        if (path.startsWith("/api/v1/trackings/")) {
            return wrap(item("PATCH".equals(method) ? "PATCH" : "GET", "/api/v1/trackings", path.substring(18), body));
        }
        Matcher workspace = WORKSPACE_PATH.matcher(path);
        if (workspace.matches()) {
            return workspace(exchange, method, WS + workspace.group(1) + "/", workspace.group(2), query, body);
        }
        throw notFound(path);
    }

    private Object workspace(HttpExchange exchange, String method, String root, String rest, Map<String, String> query, byte[] body)
            throws IOException {
        String[] parts = rest.split("/");
        if (rest.matches("service-mocks/\\d+/(deploy|stop|configure)")) {
            ObjectNode mock = found(collection(root + "service-mocks").get(parts[1]), rest);
            String operation = parts[2];
            mock.put("status", operation.equals("deploy") ? "RUNNING" : operation.equals("stop") ? "STOPPED" : "CONFIGURED");
            query.forEach(mock::put);
            return wrap(tracking(operation, mock.get("id").asLong()));
        }
        if (rest.matches("service-mocks/\\d+/settings")) {
            ObjectNode mock = found(collection(root + "service-mocks").get(parts[1]), rest);
            return wrap(mock.has("settings") ? mock.get("settings") : object("endpoint", mock.path("endpoint").asText(null)));
        }
        if (rest.matches("service-mocks/\\d+/log")) {
            found(collection(root + "service-mocks").get(parts[1]), rest).set("logs", mapper.readTree(body));
            return wrap(mapper.valueToTree(true));
        }
        if (rest.matches("(service-mocks|blazevses)/\\d+/heartbeat")) {
            ObjectNode owner = found(collection(root + parts[0]).get(parts[1]), rest);
            JsonNode heartbeat = mapper.readTree(body);
            owner.put("lastHeartbeat", heartbeat.path("timestamp").asText());
            owner.put("status", heartbeat.path("status").asText(owner.path("status").asText()));
            return wrap(mapper.valueToTree(true));
        }
        if (rest.matches("(service-mocks|service-mock-drafts|service-mock-templates|service-mock-template-drafts)/\\d+/transactions")) {
            ObjectNode owner = found(collection(root + parts[0]).get(parts[1]), rest);
            return wrap(list(root + "transactions", Map.of("serviceId", owner.path("serviceId").asText())));
        }
        if (rest.equals("service-mocks/configure")) {
            return wrap(tracking("configure-dependencies", query.containsKey("masterId") ? Long.parseLong(query.get("masterId")) : null));
        }
        if (rest.equals("service-mocks/validate")) {
            try {
                mapper.readTree(body);
                return wrap(object("valid", true));
            } catch (IOException e) {
                ObjectNode result = object("valid", false);
                result.putArray("errors").add(e.getMessage());
                throw new ApiError(400, object("error", "Dependencies are not valid", "result", result));
            }
        }
        if (rest.equals("service-mocks/mar/deploy") || (rest.equals("service-mocks") && "PATCH".equals(method))) {
            JsonNode bulk = mapper.readTree(body);
            String operation = rest.equals("service-mocks") ? bulk.path("operation").asText() : "deploy";
            for (JsonNode id : bulk.path("ids")) {
                ObjectNode mock = found(collection(root + "service-mocks").get(id.asText()), "service-mocks/" + id.asText());
                switch (operation) {
                    case "deploy": mock.put("status", "RUNNING"); break;
                    case "stop": mock.put("status", "STOPPED"); break;
                    case "delete": collection(root + "service-mocks").remove(id.asText()); break;
                    default: throw new ApiError(400, object("error", "Unknown operation " + operation));
                }
            }
            return wrap(tracking("bulk-" + operation, null));
        }
        if (rest.equals("transactions/by-name")) {
            List<String> names = Arrays.asList(mapper.readValue(body, String[].class));
            ArrayNode found = mapper.createArrayNode();
            list(root + "transactions", Map.of("serviceId", query.get("serviceId"))).forEach(t -> {
                if (names.contains(t.path("name").asText())) {
                    found.add(t);
                }
            });
            return wrap(found);
        }
        if (rest.equals("transactions") && "POST".equals(method)) {
            ArrayNode created = mapper.createArrayNode();
            Map<String, byte[]> uploads = multipart(exchange, body);
            Iterable<JsonNode> sent = uploads != null
                    ? uploads.keySet().stream().map(name -> (JsonNode) object("name", name)).collect(Collectors.toList())
                    : mapper.readTree(body).path("transactions");
            for (JsonNode transaction : sent) {
                ObjectNode copy = ((ObjectNode) transaction).deepCopy();
                query.forEach(copy::put);
                created.add(create(root + rest, copy));
            }
            return wrap(created);
        }
        if (rest.equals("assets") && "POST".equals(method) || rest.equals("assets/deploy")) {
            Map.Entry<String, byte[]> upload = multipart(exchange, body).entrySet().iterator().next();
            ObjectNode asset = object("name", upload.getKey());
            query.forEach(asset::put);
            create(root + "assets", asset);
            files.put("/files/" + root.substring(WS.length()) + "assets/" + asset.get("id").asText(), upload.getValue());
            if (rest.equals("assets/deploy")) {
                ObjectNode mock = object("name", query.get("mockName"), "status", "RUNNING", "harborId", query.get("harborId"));
                mock.put("serviceId", Long.parseLong(query.get("serviceId")));
                return wrap(tracking("deploy", create(root + "service-mocks", mock).get("id").asLong()));
            }
            return wrap(tracking("upload", asset.get("id").asLong()));
        }
        if (rest.matches("assets/\\d+/download")) {
            found(collection(root + "assets").get(parts[1]), rest);
            return wrap(mapper.valueToTree(url() + "/files/" + root.substring(WS.length()) + "assets/" + parts[1]));
        }
        if (rest.matches("sv/bridges/\\d+/deployments")) {
            found(collection(root + "sv/bridges").get(parts[2]), rest).set("deployments", mapper.readTree(body));
            return wrap(mapper.valueToTree(true));
        }
        if (rest.equals("sv/locations") && "PATCH".equals(method)) {
            collection(root + rest).values().removeIf(l -> l.path("bridgeId").asText().equals(query.get("bridgeId")));
            for (JsonNode registry : mapper.readTree(body)) {
                ObjectNode location = ((ObjectNode) registry).deepCopy();
                location.put("bridgeId", Long.parseLong(query.get("bridgeId")));
                create(root + rest, location);
            }
            return wrap(list(root + rest, Map.of("bridgeId", query.get("bridgeId"))));
        }
        if (rest.equals("sv/locations")) {
            String credentialId = query.get("filterByCredentialId");
            return wrap(list(root + rest, credentialId == null ? Map.of() : Map.of("credentialId", credentialId)));
        }
        if (rest.equals("sv/vses")) {
            ObjectNode bridge = found(collection(root + "sv/bridges").get(query.get("bridgeId")), "sv/bridges/" + query.get("bridgeId"));
            JsonNode vses = mapper.readTree(body).path("result");
            bridge.set("vses", vses);
            return wrap(vses);
        }
        if (rest.equals("sv/vses/import")) {
            ObjectNode status = (ObjectNode) mapper.readTree(body);
            status.put("importId", Long.parseLong(query.get("importId")));
            status.put("bridgeId", Long.parseLong(query.get("bridgeId")));
            collection(root + rest).put(query.get("importId"), status);
            return wrap(status);
        }
        if (rest.equals("locations/synchronize")) {
            create(root + rest, object("requestedBy", exchange.getRequestHeaders().getFirst("Authorization")));
            return wrap(mapper.valueToTree(true));
        }
        if ((rest.equals("links") || rest.equals("datamodels")) && "POST".equals(method)) {
            ObjectNode attributes = (ObjectNode) mapper.readTree(body).path("data").path("attributes");
            String id = attributes.path("id").asText(rest + "-" + ids.incrementAndGet());
            attributes.put("id", id);
            collection(root + rest).put(id.substring(id.lastIndexOf('/') + 1), attributes);
            return wrap(attributes);
        }
        if (rest.matches("datamodels/[^/]+/generate")) {
            return generate(found(collection(root + "datamodels").get(parts[1]), rest), mapper.readTree(body));
        }
        if (rest.matches("datamodels/[^/]+")) {
            return found(collection(root + "datamodels").get(parts[1]), rest);
        }
        if (rest.matches(".*/\\d+")) {
            return wrap(item(method, root + rest.substring(0, rest.lastIndexOf('/')), parts[parts.length - 1], body));
        }
        if ("POST".equals(method)) {
            ObjectNode item = (ObjectNode) mapper.readTree(body);
            query.forEach(item::put);
            return wrap(create(root + rest, item));
        }
        return wrap(list(root + rest, query));
    }

    private Object v4(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body) throws IOException {
        if (path.equals("/api/v4/admin/accounts")) {
            Map<String, String> filter = new LinkedHashMap<>(query);
            filter.remove("limit");
            ArrayNode accounts = list(path, filter);
            ObjectNode result = object("total", accounts.size());
            result.putArray("result").addAll(accounts);
            return result;
        }
        if (path.matches("/api/v4/harbors/[^/]+/containers/[^/]+") && "DELETE".equals(method)) {
            create("/api/v4/deleted-containers", object("path", path));
            return null;
        }
        if (path.equals("/api/v4/folders")) {
            if ("POST".equals(method)) {
                ObjectNode folder = (ObjectNode) mapper.readTree(body);
                folder.putArray("files");
                return object("sharedFolder", create(path, folder).deepCopy().without("files"));
            }
            ArrayNode folders = mapper.createArrayNode();
            list(path, Map.of("workspaceId", query.get("workspaceId"))).forEach(f -> folders.add(((ObjectNode) f).deepCopy().without("files")));
            return object("folders", folders);
        }
        Matcher files = Pattern.compile("/api/v4/folders/([^/]+)/files").matcher(path);
        if (files.matches()) {
            ObjectNode folder = found(collection("/api/v4/folders").get(files.group(1)), path);
            if ("POST".equals(method)) {
                for (Map.Entry<String, byte[]> upload : multipart(exchange, body).entrySet()) {
                    String link = "/files/folders/" + files.group(1) + "/" + upload.getKey();
                    this.files.put(link, upload.getValue());
                    ArrayNode list = (ArrayNode) folder.get("files");
                    for (int i = list.size() - 1; i >= 0; i--) {
                        if (list.get(i).path("name").asText().equals(upload.getKey())) {
                            list.remove(i);
                        }
                    }
                    list.add(object("name", upload.getKey(), "link", url() + link));
                }
                return folder;
            }
            return object("folderWithFiles", folder);
        }
        throw notFound(path);
    }

    private JsonNode item(String method, String collectionPath, String id, byte[] body) throws IOException {
        Map<String, ObjectNode> items = collection(collectionPath);
        ObjectNode item = found(items.get(id), collectionPath.substring(collectionPath.lastIndexOf('/') + 1) + "/" + id);
        switch (method) {
            case "PUT":
                ObjectNode replacement = (ObjectNode) mapper.readTree(body);
                replacement.set("id", item.get("id"));
                items.put(id, replacement);
                return replacement;
            case "PATCH":
                return item.setAll((ObjectNode) mapper.readTree(body));
            case "DELETE":
                items.remove(id);
                return null;
            default:
                return item;
        }
    }

    /** The items whose fields equal the given query values; skip and limit page them (a limit of -1 means all). */
    private ArrayNode list(String collectionPath, Map<String, String> query) {
        Map<String, String> filter = new LinkedHashMap<>(query);
        int skip = Math.max(0, Integer.parseInt(filter.getOrDefault("skip", "0")));
        int limit = Integer.parseInt(filter.getOrDefault("limit", "-1"));
        filter.keySet().removeAll(List.of("skip", "limit", "tags", "type"));
        return collection(collectionPath).values().stream()
                .filter(item -> filter.entrySet().stream().allMatch(f -> item.path(f.getKey()).asText().equals(f.getValue())))
                .skip(skip).limit(limit < 0 ? Long.MAX_VALUE : limit).collect(mapper::createArrayNode, ArrayNode::add, ArrayNode::addAll);
    }

    private ObjectNode create(String collectionPath, ObjectNode item) {
        long id = ids.incrementAndGet();
        item.put("id", id);
        collection(collectionPath).put(String.valueOf(id), item);
        return item;
    }

    private ObjectNode tracking(String operation, Long resourceId) {
        ObjectNode tracking = object("id", UUID.randomUUID().toString(), "status", "DONE", "operation", operation);
        tracking.put("resourceId", resourceId);
        collection("/api/v1/trackings").put(tracking.get("id").asText(), tracking);
        return tracking;
    }

    /** The distinct values of one dimension over the stored series of one metric, paged by skip and limit. */
    private ArrayNode dimensions(JsonNode criteria, Map<String, String> query) {
        String dimension = criteria.path("dimensionName").asText();
        List<String> values = collections.entrySet().stream().filter(e -> e.getKey().endsWith("/metrics"))
                .flatMap(e -> e.getValue().values().stream())
                .filter(serie -> serie.path("name").asText().equals(criteria.path("metricName").asText()))
                .map(serie -> serie.path("dimensions").path(dimension).asText(null)).filter(v -> v != null)
                .distinct().collect(Collectors.toList());
        int limit = Integer.parseInt(query.getOrDefault("limit", "-1"));
        ArrayNode result = mapper.createArrayNode();
        values.stream().skip(Math.max(0, Integer.parseInt(query.getOrDefault("skip", "0"))))
                .limit(limit < 0 ? Long.MAX_VALUE : limit).forEach(v -> result.add(object("name", dimension, "value", v)));
        return result;
    }

    /** count rows per entity of the model, each attribute filled after its type ("string", "integer", "boolean"). */
    private ObjectNode generate(ObjectNode model, JsonNode config) {
        ObjectNode data = mapper.createObjectNode();
        int count = config.path("count").asInt(1);
        model.path("entities").fields().forEachRemaining(entity -> {
            ArrayNode rows = data.putArray(entity.getKey());
            for (int i = 1; i <= count; i++) {
                ObjectNode row = rows.addObject();
                for (Map.Entry<String, JsonNode> attribute : (Iterable<Map.Entry<String, JsonNode>>) entity.getValue()::fields) {
                    switch (attribute.getValue().asText()) {
                        case "integer": case "number": row.put(attribute.getKey(), i); break;
                        case "boolean": row.put(attribute.getKey(), i % 2 == 1); break;
                        default: row.put(attribute.getKey(), attribute.getKey() + "-" + i);
                    }
                }
            }
        });
        return object("data", data);
    }

    /** The files of a multipart/form-data body by file name, or null when the body is not multipart. */
    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
            if (headerEnd > 0 && name.find()) {
                parts.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private Map<String, ObjectNode> collection(String path) {
        return collections.computeIfAbsent(path, p -> new LinkedHashMap<>());
    }

    private ObjectNode wrap(JsonNode result) {
        ObjectNode response = object("apiVersion", 1);
        response.set("result", result);
        return response;
    }

    private ObjectNode object(Object... namesAndValues) {
        ObjectNode node = mapper.createObjectNode();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            node.set((String) namesAndValues[i], mapper.valueToTree(namesAndValues[i + 1]));
        }
        return node;
    }

    private <T> T found(T item, String what) {
        if (item == null) {
            throw notFound(what);
        }
        return item;
    }

    private ApiError notFound(String what) {
        return new ApiError(404, object("error", "Not found: " + what));
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class ApiError extends RuntimeException {
        private final int status;
        private final transient JsonNode body;

        private ApiError(int status, JsonNode body) {
            super(body.toString(), null, false, false);
            this.status = status;
            this.body = body;
        }
    }
}
