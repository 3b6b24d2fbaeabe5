package com.elberen.blazesv.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elberen.blazect.metrics.criteria.DimensionCriteria;
import com.elberen.blazect.metrics.criteria.MetricCriteria;
import com.elberen.blazect.metrics.model.MetricSerie;
import com.elberen.blazect.metrics.model.inspection.RequestDataDto;
import com.elberen.blazect.metrics.model.inspection.VsInspectionDataDto;
import com.elberen.blazesv.api.client.config.BlazeSvClientConfig;
import com.elberen.blazesv.api.client.config.TelemetryClientConfig;
import com.elberen.blazesv.api.client.exception.BlazeSvApiClientException;
import com.elberen.blazesv.api.client.model.StatusResponse;
import com.elberen.blazesv.entity.api.dto.BulkOperationDto;
import com.elberen.blazesv.entity.api.dto.ServiceDto;
import com.elberen.blazesv.entity.api.dto.blazedata.BlazeDataLinksDto;
import com.elberen.blazesv.entity.api.dto.lordavo.folders.BzmUploadedAsset;
import com.elberen.blazesv.entity.api.dto.telemetry.UsageDto;
import com.elberen.blazesv.entity.api.dto.tracking.TrackingDto;
import com.elberen.blazesv.stubs.server.StandInServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lordavo.api.v4.LordaVoCredentials;
import com.lordavo.api.v4.response.folders.SharedFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The account, telemetry, deployer, data and metrics clients against the stand-in server. */
class OtherClientsTest {

    static final long WS = 1L;
    static StandInServer server;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws IOException {
        server = StandInServer.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static BlazeSvClientConfig config() {
        return BlazeSvClientTest.config(server.url());
    }

    private static JsonNode last(String path) {
        return server.items(path).stream().max((a, b) -> Long.compare(a.get("id").asLong(), b.get("id").asLong())).get();
    }

    private long deployedMock(String name) throws IOException {
        BlazeSvClient client = new BlazeSvClient(config());
        long serviceId = client.createService(WS, new ServiceDto(null, name, null)).getResult().getId();
        File mar = Files.writeString(dir.resolve(name + ".mar"), "mar").toFile();
        return client.deployMarAsset(WS, serviceId, null, "h", mar, "s", name).getResult().getResourceId();
    }

    @Test
    void bzmApiFoldersAssetsContainersAndAccounts() throws IOException {
        BzmApiClient client = new BzmApiClient(config());
        SharedFolder folder = client.getOrElseCreateAssetFolder(WS, "assets");
        assertEquals(folder, client.getOrElseCreateAssetFolder(WS, "assets"));

        File model = Files.writeString(dir.resolve("model.mar"), "model").toFile();
        BzmUploadedAsset uploaded = client.replaceAsset(model, folder.getId(), "model.mar");
        assertTrue(uploaded.getDownloadLink().endsWith("/files/folders/" + folder.getId() + "/model.mar"));
        IOException missing = assertThrows(IOException.class, () -> client.replaceAsset(model, folder.getId(), "other.mar"));
        assertEquals("Exception in uploading file other.mar to shared folder " + folder.getId(), missing.getMessage());

        client.deleteContainer("harbor-1", "/my-svc ");
        assertEquals("/api/v4/harbors/harbor-1/containers/my-svc", last("/api/v4/deleted-containers").get("path").asText());

        assertEquals(1, client.getPlaAccounts().getResult().size());
        assertEquals("Acme", client.getPlaAccounts().getResult().get(0).getName());
        assertEquals(2, client.getTelemetryEnabledAccounts().getTotal());
    }

    @Test
    void telemetryEventsCarryTheirSkuAndFields() {
        TelemetryClientConfig config = TelemetryClientConfig.builder().hostUrl(server.url()).apiKey("id").secretKey("secret")
                .writeKey("write-key").verifySsl(true).build();
        TelemetryServiceClient client = new TelemetryServiceClient(config);
        UsageDto usage = UsageDto.builder().timestamp("2026-12-01T00:00:00Z").instanceId("i-1").plaEnabled(true).value(42L)
                .cumulativeTransactionUsage(420L).dailyMaxConcurrentServiceMocks(3L).vuTransactions(9L).build();

        client.sendBlazevseFunctionalUsage(usage);
        JsonNode functional = last("/loaddata");
        assertEquals("write-key", functional.get("writeKey").asText());
        assertEquals("monthly_usage", functional.get("event").asText());
        assertEquals("SVFNTR990", functional.at("/properties/productSku").asText());
        assertEquals(42, functional.at("/properties/monthlyUsage").asInt());
        assertEquals(420, functional.at("/properties/additionalInfo/cumulativeTransactionUsage").asInt());
        assertTrue(functional.get("sentAt").asText().matches("\\d{4}-\\d\\d-\\d\\dT.*"));

        client.sendBlazevsePerformanceUsage(usage);
        assertEquals("LSSVPF990", last("/loaddata").at("/properties/productSku").asText());
        assertTrue(last("/loaddata").at("/properties/additionalInfo").isMissingNode());

        client.sendTransactionalMockServicesUsage(usage);
        assertEquals("BZMENT990", last("/loaddata").at("/properties/productSku").asText());
        assertEquals(9, last("/loaddata").at("/properties/additionalInfo/vuTransactions").asInt());

        config.setWriteKey(null);
        BlazeSvApiClientException rejected = assertThrows(BlazeSvApiClientException.class,
                () -> new TelemetryServiceClient(config).sendBlazevseFunctionalUsage(usage));
        assertEquals("writeKey is required", rejected.getMessage());
        assertEquals(400, rejected.getStatusCode());
    }

    @Test
    void deployerDeploysConfiguresAndValidates() throws IOException {
        long mockId = deployedMock("deployer-mock");
        DeployerServiceClient client = new DeployerServiceClient(config());

        assertEquals(200, client.stopServiceMock(WS, mockId, "cred-1", null, null, null).getStatusCode());
        assertEquals("cred-1", server.items("/api/v1/workspaces/1/service-mocks").stream()
                .filter(m -> m.get("id").asLong() == mockId).findFirst().get().get("credentialsId").asText());
        assertEquals(200, client.deployServiceMock(WS, mockId, null, "bob", "p w", null).getStatusCode());
        StatusResponse<TrackingDto> configured = client.configureServiceMock(WS, mockId, null, "bob", "p&w", true, null);
        assertEquals("configure", configured.getResult().getOperation());
        JsonNode mock = server.items("/api/v1/workspaces/1/service-mocks").stream().filter(m -> m.get("id").asLong() == mockId).findFirst().get();
        assertEquals("p&w", mock.get("password").asText());
        assertEquals("true", mock.get("keepBlazeData").asText());

        assertEquals(200, client.configureDependencies(WS, mockId, "{\"deps\":[]}", null).getStatusCode());
        assertEquals(200, client.validateDependencies(WS, "{\"deps\":[]}", null).getStatusCode());
        StatusResponse invalid = client.validateDependencies(WS, "{not json", null);
        assertEquals(400, invalid.getStatusCode());
        assertEquals("Dependencies are not valid", invalid.getError());
        assertEquals(false, ((Map<?, ?>) invalid.getResult()).get("valid"));

        assertEquals(200, client.bulkMarDeploy(WS, new BulkOperationDto("deploy", List.of(mockId)), null).getStatusCode());
        assertEquals("Bulk deploy failed.", client.bulkMarDeploy(WS, new BulkOperationDto("deploy", List.of(-5L)), null).getError());
        assertEquals(200, client.bulkMocks(WS, new BulkOperationDto("stop", List.of(mockId)), null).getStatusCode());
        assertEquals(400, client.bulkMocks(WS, new BulkOperationDto("explode", List.of(mockId)), null).getStatusCode());
        assertEquals(204, client.deleteServiceMock(WS, mockId, null).getStatusCode());
        assertEquals(404, client.deleteServiceMock(WS, mockId, null).getStatusCode());

        client.setServerUrl("http://elsewhere.example/");
        assertEquals("http://elsewhere.example", client.getServerUrl());
    }

    @Test
    void blazeDataModelsLinksAndGeneration() throws IOException {
        BlazeDataApiClient client = new BlazeDataApiClient(config());
        LordaVoCredentials keys = new LordaVoCredentials("id", "secret", null);
        JsonNode entities = new ObjectMapper().readTree("{\"Pet\":{\"name\":\"string\",\"age\":\"integer\"}}");

        assertEquals("datamodels/mS-PetStore-7", client.createModel(WS, 7L, "Pet Store", entities, keys).getResult().getId());
        assertEquals("MS-Pet Store-7", client.getModel(WS, "mS-PetStore-7", keys).get("title"));
        Map<String, Object> generated = client.generateData(WS, "mS-PetStore-7", Map.of("count", 2), keys);
        assertEquals(List.of(Map.of("name", "name-1", "age", 1), Map.of("name", "name-2", "age", 2)),
                ((Map<?, ?>) generated.get("data")).get("Pet"));

        LordaVoCredentials cookies = new LordaVoCredentials(null, null, List.of(new Cookie("session", "s1")));
        assertEquals("mS-PetStore-7", client.createLinks(WS, 7L, "mS-PetStore-7", cookies).getResult().getChildId());
        List<BlazeDataLinksDto> links = client.getLinks(WS, 7L, keys);
        assertEquals(1, links.size());
        assertEquals("model", links.get(0).getChildType());
        assertEquals(401, assertThrows(BlazeSvApiClientException.class,
                () -> client.getLinks(WS, 7L, new LordaVoCredentials())).getStatusCode());
    }

    @Test
    void metricsAndInspectionData() {
        BlazeCtMetricsClient client = new BlazeCtMetricsClient(config());
        RequestDataDto request = new RequestDataDto();
        request.setRequest(new RequestDataDto.Request());
        request.getRequest().setUrl("x".repeat(StandInServer.MAX_INSPECTION_BYTES));

        client.sendInspectionData(WS, 3L, new VsInspectionDataDto(List.of(new RequestDataDto())));
        assertEquals(1, server.items("/data/api/v1/workspaces/1/inspection-data/3").size());
        client.sendInspectionData(WS, 3L, new VsInspectionDataDto(List.of(request)));
        assertEquals(1, server.items("/data/api/v1/workspaces/1/inspection-data/3").size());

        client.sendMetricsData(WS, new MetricSerie("latency", Map.of("mock", "a"), List.of(1.0)));
        client.sendMetricsData(WS, new MetricSerie("latency", Map.of("mock", "b"), List.of(2.0)), new LordaVoCredentials("id", "secret", null));
        client.sendMetricsData(WS, new MetricSerie("hits", Map.of("mock", "c"), List.of(3.0)));

        Map<String, String> headers = Map.of("Authorization", "Basic a2V5OnNlY3JldA==");
        List<MetricCriteria.Dimension> all = client.getReportDimensions(new DimensionCriteria("latency", "mock"), headers).getResult();
        assertEquals(List.of(new MetricCriteria.Dimension("mock", "a"), new MetricCriteria.Dimension("mock", "b")), all);
        assertEquals(List.of(new MetricCriteria.Dimension("mock", "b")),
                client.getReportDimensions(new DimensionCriteria("latency", "mock"), 1, 1, headers).getResult());
        assertNull(client.getReportDimensions(new DimensionCriteria("latency", "mock"), headers).getError());
        assertFalse(all.isEmpty());
    }
}
