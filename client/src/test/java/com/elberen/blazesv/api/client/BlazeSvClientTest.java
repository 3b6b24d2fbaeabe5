package com.elberen.blazesv.api.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elberen.blazesv.api.client.config.BlazeSvClientConfig;
import com.elberen.blazesv.api.client.exception.BlazeSvApiClientException;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.api.client.model.StatusResponse;
import com.elberen.blazesv.entity.api.dto.BulkOperationDto;
import com.elberen.blazesv.entity.api.dto.ServiceDto;
import com.elberen.blazesv.entity.api.dto.TransactionDto;
import com.elberen.blazesv.entity.api.dto.TransactionsListDto;
import com.elberen.blazesv.entity.api.dto.criteria.TransactionCriteria;
import com.elberen.blazesv.entity.api.dto.smock.BlazeVseDto;
import com.elberen.blazesv.entity.api.dto.smock.BlazeVseHeartbeatDto;
import com.elberen.blazesv.entity.api.dto.smock.BlazeVseUpdateDto;
import com.elberen.blazesv.entity.api.dto.smock.ServiceMockDto;
import com.elberen.blazesv.entity.api.dto.smock.ServiceMockPatchDto;
import com.elberen.blazesv.entity.api.dto.smock.ServiceMockUpdateDto;
import com.elberen.blazesv.entity.api.dto.smock.TransactionEvent;
import com.elberen.blazesv.entity.api.dto.smock.sv.MarDto;
import com.elberen.blazesv.entity.api.dto.smock.sv.MarServiceMockDto;
import com.elberen.blazesv.entity.api.dto.smock.sv.RegistryDto;
import com.elberen.blazesv.entity.api.dto.smock.sv.SvBridgeDto;
import com.elberen.blazesv.entity.api.dto.smock.sv.SvBridgeUpdateDto;
import com.elberen.blazesv.entity.api.dto.tracking.TrackingDto;
import com.elberen.blazesv.entity.api.dto.tracking.VseImportTrackingDto;
import com.elberen.blazesv.stubs.server.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BlazeSvClient against the stand-in server, one test per job area. */
class BlazeSvClientTest {

    static final long WS = 1L;
    static StandInServer server;
    static BlazeSvClient client;

    @TempDir
    Path dir;

    static BlazeSvClientConfig config(String url) {
        return BlazeSvClientConfig.builder().hostUrl(url + "/").apiKey("key").secretKey("secret").verifySsl(true)
                .retryIntervalMilliseconds(10).socketTimeout(10000).build();
    }

    @BeforeAll
    static void start() throws IOException {
        server = StandInServer.start(0);
        client = new BlazeSvClient(config(server.url()));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private File file(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    private long newService(String name) {
        return client.createService(WS, new ServiceDto(null, name, "a service")).getResult().getId();
    }

    private long deployedMock(long serviceId, String name) throws IOException {
        Response<TrackingDto> deployed = client.deployMarAsset(WS, serviceId, "a, b", "harbor-1", file(name + ".mar", "mar"), "ship-1", name);
        return deployed.getResult().getResourceId();
    }

    @Test
    void userInformationAndWorkspaces() {
        assertEquals("user@example.com", client.getUserInformation().getResult().getUser().getEmail());
        assertEquals("Default workspace", client.getUserWorkspaces().get(0).getName());
        assertEquals(1, client.getUserWorkspaces(Map.of("Authorization", "Basic a2V5OnNlY3JldA==")).size());
    }

    @Test
    void servicesAreCreatedListedReadAndUpdated() {
        long id = newService("orders");

        assertEquals("orders", client.getService(WS, id).getResult().getName());
        assertTrue(client.getAllServices(WS).getResult().stream().anyMatch(s -> s.getId() == id));
        ServiceDto updated = client.updateService(WS, id, new ServiceDto(null, "orders-v2", "renamed")).getResult();
        assertEquals(id, updated.getId());
        assertEquals("orders-v2", client.getService(WS, id).getResult().getName());
    }

    @Test
    void transactionsByCriteria() throws IOException {
        long serviceId = newService("payments");
        List<TransactionDto> created = client.createTransactions(WS, serviceId, new TransactionsListDto(List.of(
                new TransactionDto(null, null, "pay", null), new TransactionDto(null, null, "refund", null),
                new TransactionDto(null, null, "void", null))), new HashSet<>(Set.of(" tag one "))).getResult();
        assertEquals(3, created.size());
        assertEquals(serviceId, created.get(0).getServiceId());

        assertEquals(3, client.getAllTransactionsFromService(WS, serviceId).getResult().size());
        List<TransactionDto> page = client.getAllTransactionsFromServiceByLimit(WS, serviceId, 1, 1).getResult();
        assertEquals(List.of("refund"), page.stream().map(TransactionDto::getName).collect(Collectors.toList()));
        assertEquals(List.of("void"), client.getTransactionsFromServiceByNames(WS, serviceId, List.of("void", "other")).getResult()
                .stream().map(TransactionDto::getName).collect(Collectors.toList()));

        long mockId = deployedMock(serviceId, "payments-mock");
        assertEquals(3, client.getTransactions(TransactionCriteria.builder().workspaceId(WS).serviceMockId(mockId).build()).getResult().size());
        BlazeSvApiClientException both = assertThrows(BlazeSvApiClientException.class, () -> client.getTransactions(
                TransactionCriteria.builder().workspaceId(WS).serviceMockId(mockId).templateId(2L).build()));
        assertTrue(both.getMessage().contains("at the same time"));

        long id = created.get(0).getId();
        assertEquals("pay", client.getTransaction(WS, id).getResult().getName());
        client.updateTransaction(WS, id, new TransactionDto(null, serviceId, "pay-v2", null));
        assertEquals("pay-v2", client.getTransaction(WS, id).getResult().getName());
        client.deleteTransaction(WS, id);
        assertEquals(404, assertThrows(BlazeSvApiClientException.class, () -> client.getTransaction(WS, id)).getStatusCode());

        List<TransactionDto> fromFile = client.createTransactionsFromFile(WS, serviceId, file("recording.har", "{}"), null).getResult();
        assertEquals("recording.har", fromFile.get(0).getName());
    }

    @Test
    void serviceMocksDeployStopUpdateAndDelete() throws IOException {
        long serviceId = newService("inventory");
        long mockId = deployedMock(serviceId, "inventory mock & #1");

        assertTrue(client.getAllServiceMocks(WS).getResult().stream().anyMatch(m -> m.getId() == mockId));
        List<? extends ServiceMockDto> byName = client.getServiceMocksByName(WS, "inventory mock & #1").getResult();
        assertEquals(1, byName.size());
        assertEquals("inventory mock & #1", byName.get(0).getName());
        assertEquals("RUNNING", client.getServiceMock(WS, mockId).getResult().getStatus());
        assertNotNull(client.getServiceMockSettings(WS, mockId).getResult());
        assertEquals("renamed", client.updateServiceMock(WS, mockId, new ServiceMockUpdateDto("renamed", null, null)).getResult().getName());
        assertTrue(client.patchHeartBeat(WS, mockId, new ServiceMockPatchDto("RUNNING", "now")).getResult());
        assertTrue(client.updateLogs(WS, mockId, List.of(new TransactionEvent(1L, "now", "GET /", "200"))).getResult());

        StatusResponse<TrackingDto> stopped = client.stopServiceMock(WS, mockId, null);
        assertEquals(200, stopped.getStatusCode());
        assertEquals("stop", stopped.getResult().getOperation());
        assertEquals("STOPPED", client.getServiceMock(WS, mockId).getResult().getStatus());
        assertEquals(200, client.deployServiceMock(WS, mockId, null).getStatusCode());
        assertEquals(200, client.bulkMarDeploy(WS, new BulkOperationDto("deploy", List.of(mockId)), null).getStatusCode());
        assertEquals(404, client.bulkMarDeploy(WS, new BulkOperationDto("deploy", List.of(999_999L)), null).getStatusCode());

        assertEquals(204, client.deleteServiceMock(WS, mockId, null).getStatusCode());
        StatusResponse<TrackingDto> missing = client.deployServiceMock(WS, mockId, null);
        assertEquals(404, missing.getStatusCode());
        assertEquals(1, missing.getApiVersion());
        assertTrue(missing.getError().contains("service-mocks/" + mockId));
        assertFalse(missing.isSuccessful());
    }

    @Test
    void bridgesLocationsAndVses() {
        SvBridgeDto bridge = client.getAllSvBridges(WS).getResult().get(0);
        long bridgeId = bridge.getId();
        assertEquals("bridge-1", client.getSvBridge(WS, bridgeId).getResult().getName());
        assertEquals("renamed", client.updateSvBridge(WS, bridgeId, new SvBridgeUpdateDto("renamed", null)).getResult().getName());
        assertTrue(client.patchBridgeDeployments(WS, bridgeId, List.of(new MarServiceMockDto(5L, "m", "RUNNING"))).getResult());
        assertEquals("m", client.getSvBridge(WS, bridgeId).getResult().getDeployments().get(0).getName());
        assertTrue(client.getServiceMocksByBridge(WS, bridgeId).getResult().isEmpty());

        List<RegistryDto> registries = List.of(new RegistryDto("reg-a", "http://a:2010", "cred-1"), new RegistryDto("reg-b", "http://b:2010", "cred-2"));
        assertEquals(2, client.updateSvLocations(WS, bridgeId, registries).getResult().size());
        assertEquals("reg-b", client.getSvLocations(WS, "cred-2").getResult().get(0).getName());
        assertEquals(2, client.getSvLocations(WS, null).getResult().size());

        Response<List<RegistryDto>> vses = new Response<>();
        vses.setResult(registries);
        assertEquals(2, client.updateSvVses(WS, bridgeId, "t-1", vses).getResult().size());
        VseImportTrackingDto imported = client.updateVseImportStatus(WS, 77L, bridgeId, new VseImportTrackingDto(null, null, "DONE", "ok")).getResult();
        assertEquals(77L, imported.getImportId());
        assertEquals("DONE", imported.getStatus());

        client.synchronizeLocations(WS);
        assertEquals("Basic a2V5OnNlY3JldA==",
                server.items("/api/v1/workspaces/1/locations/synchronize").iterator().next().get("requestedBy").asText());
    }

    @Test
    void assetsUploadDownloadUpdateAndTracking() throws IOException {
        long serviceId = newService("assets");
        TrackingDto upload = client.uploadMarAsset(WS, serviceId, file("orders.mar", "mar-content"), new HashSet<>(Set.of("x y"))).getResult();
        long assetId = upload.getResourceId();

        assertEquals("orders.mar", client.getAsset(WS, assetId).getResult().getName());
        assertEquals("x y", client.getAsset(WS, assetId).getResult().getTags());
        assertTrue(client.getAssetDownloadLink(WS, assetId).getResult().endsWith("/assets/" + assetId));
        Path target = dir.resolve("downloaded.mar");
        client.downloadAsset(WS, assetId, target.toString());
        assertArrayEquals("mar-content".getBytes(), Files.readAllBytes(target));
        assertEquals("new description", client.updateAsset(WS, assetId, new MarDto("orders.mar", "new description", null)).getResult().getDescription());

        assertEquals("upload", client.getTracking(upload.getId()).getResult().getOperation());
        assertEquals("FAILED", client.updateTracking(upload.getId(), new TrackingDto(null, "FAILED", null, null, "broken")).getResult().getStatus());
    }

    @Test
    void blazeVses() {
        BlazeVseDto vse = client.getAllBlazeVses(WS).getResult().get(0);
        assertEquals("vse-1", client.getBlazeVse(WS, vse.getId()).getResult().getName());
        assertEquals("STOPPED", client.updateBlazeVse(WS, vse.getId(), new BlazeVseUpdateDto(null, "STOPPED")).getResult().getStatus());
        client.sendBlazeVseHeartbeat(WS, vse.getId(), new BlazeVseHeartbeatDto("RUNNING", "now"));
        assertEquals("RUNNING", client.getBlazeVse(WS, vse.getId()).getResult().getStatus());
        assertTrue(client.getAllUserBlazeVses().getResult().stream().anyMatch(v -> v.getId().equals(vse.getId())));
    }
}
