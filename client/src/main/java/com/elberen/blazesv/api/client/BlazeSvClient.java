/*
 * Wraps the BlazeSv REST API behind one facade object. The constructor builds a single
 * BlazeSvRestApiClient from the config and shares it among nine area-specific services: services,
 * transactions, service mocks, bridges, assets, tracking, user details, mock logs and VSEs. Most
 * public methods come in pairs. One passes null for headers and the other forwards the caller's
 * header map unchanged, and both return the service's Response as is. The four mock lifecycle
 * calls near the end instead catch BlazeSvApiClientException and turn it into a StatusResponse
 * carrying a status code and error text. All state is set once in the constructor and never
 * reassigned.
 */
package com.elberen.blazesv.api.client;

import com.elberen.blazesv.api.client.config.BlazeSvClientConfig;
import com.elberen.blazesv.api.client.exception.BlazeSvApiClientException;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.api.client.model.StatusResponse;
import com.elberen.blazesv.api.client.service.AssetRestService;
import com.elberen.blazesv.api.client.service.BlazeVseRestService;
import com.elberen.blazesv.api.client.service.ServiceMockLogRestService;
import com.elberen.blazesv.api.client.service.ServiceMockRestService;
import com.elberen.blazesv.api.client.service.ServiceRestService;
import com.elberen.blazesv.api.client.service.SvRestService;
import com.elberen.blazesv.api.client.service.TrackingRestService;
import com.elberen.blazesv.api.client.service.TransactionRestService;
import com.elberen.blazesv.api.client.service.UserDetailsRestService;
import com.elberen.blazesv.entity.api.dto.BulkOperationDto;
import com.elberen.blazesv.entity.api.dto.LocationDto;
import com.elberen.blazesv.entity.api.dto.ServiceDto;
import com.elberen.blazesv.entity.api.dto.TransactionDto;
import com.elberen.blazesv.entity.api.dto.TransactionsListDto;
import com.elberen.blazesv.entity.api.dto.asset.AssetDto;
import com.elberen.blazesv.entity.api.dto.criteria.PageableCriteria;
import com.elberen.blazesv.entity.api.dto.criteria.TransactionCriteria;
import com.elberen.blazesv.entity.api.dto.enums.HttpStatus;
import com.elberen.blazesv.entity.api.dto.smock.BlazeVseDto;
import com.elberen.blazesv.entity.api.dto.smock.BlazeVseHeartbeatDto;
import com.elberen.blazesv.entity.api.dto.smock.BlazeVseUpdateDto;
import com.elberen.blazesv.entity.api.dto.smock.ServiceMockDto;
import com.elberen.blazesv.entity.api.dto.smock.ServiceMockMarDto;
import com.elberen.blazesv.entity.api.dto.smock.ServiceMockPatchDto;
import com.elberen.blazesv.entity.api.dto.smock.ServiceMockSettingsDto;
import com.elberen.blazesv.entity.api.dto.smock.ServiceMockUpdateDto;
import com.elberen.blazesv.entity.api.dto.smock.TransactionEvent;
import com.elberen.blazesv.entity.api.dto.smock.sv.MarDto;
import com.elberen.blazesv.entity.api.dto.smock.sv.MarServiceMockDto;
import com.elberen.blazesv.entity.api.dto.smock.sv.RegistryDto;
import com.elberen.blazesv.entity.api.dto.smock.sv.SvBridgeDto;
import com.elberen.blazesv.entity.api.dto.smock.sv.SvBridgeUpdateDto;
import com.elberen.blazesv.entity.api.dto.tracking.TrackingDto;
import com.elberen.blazesv.entity.api.dto.tracking.VseImportTrackingDto;
import com.elberen.blazesv.entity.api.dto.user.LordaVoWorkspaceDto;
import com.elberen.blazesv.entity.api.dto.user.BlazeUserDetailsDto;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entry point for callers: each public method picks one of the services and forwards its arguments
 * in the same order. Where an overload takes no headers, it passes null for them.
 */
public class BlazeSvClient {

    /**
     * One final service per API area, each built in the constructor over the same RestApiClient,
     * so none is null after construction.
     */
    private final ServiceRestService serviceRestService;
    private final TransactionRestService transactionRestService;
    private final ServiceMockRestService serviceMockRestService;
    private final SvRestService svRestService;
    private final AssetRestService assetRestService;
    private final TrackingRestService trackingRestService;
    private final UserDetailsRestService userDetailsRestService;
    private final ServiceMockLogRestService serviceMockLogRestService;
    private final BlazeVseRestService blazeVseRestService;


    /**
     * Every service gets the same client instance, so whatever the config sets up in that client
     * applies to every call this facade makes. Adding a new service means building it here from
     * the same client.
     */
    public BlazeSvClient(BlazeSvClientConfig config) {
        RestApiClient client = new BlazeSvRestApiClient(config);
        this.serviceRestService = new ServiceRestService(client);
        this.transactionRestService = new TransactionRestService(client);
        this.serviceMockRestService = new ServiceMockRestService(client);
        this.svRestService = new SvRestService(client);
        this.assetRestService = new AssetRestService(client);
        this.trackingRestService = new TrackingRestService(client);
        this.userDetailsRestService = new UserDetailsRestService(client);
        this.serviceMockLogRestService = new ServiceMockLogRestService(client);
        this.blazeVseRestService = new BlazeVseRestService(client);
    }

    /**
     * Passes null headers, so only what the shared client itself adds goes with the request.
     */
    public Response<BlazeUserDetailsDto> getUserInformation() {
        return userDetailsRestService.getUserInformation(null);
    }

    /**
     * Same call as the no-argument overload, but the caller's header map is forwarded to the
     * request unchanged.
     */
    public Response<BlazeUserDetailsDto> getUserInformation(Map<String, String> headers) {
        return userDetailsRestService.getUserInformation(headers);
    }

    /**
     * Reads the result out of the user-details response and drills into its user and workspaces.
     * If either the user or its workspace list is null, it returns an immutable empty list instead
     * of null. Otherwise it returns the DTO's own list as held, so changes to it affect that DTO.
     */
    public List<LordaVoWorkspaceDto> getUserWorkspaces() {
        BlazeUserDetailsDto userInfo = userDetailsRestService.getUserInformation(null).getResult();
        if (userInfo.getUser() == null || userInfo.getUser().getWorkspaces() == null) {
            return Collections.emptyList();
        }
        return userInfo.getUser().getWorkspaces();
    }

    /**
     * Repeats the no-headers logic with caller headers; any change to the empty-list handling has
     * to be made in both overloads.
     */
    public List<LordaVoWorkspaceDto> getUserWorkspaces(Map<String, String> headers) {
        BlazeUserDetailsDto userInfo = userDetailsRestService.getUserInformation(headers).getResult();
        if (userInfo.getUser() == null || userInfo.getUser().getWorkspaces() == null) {
            return Collections.emptyList();
        }
        return userInfo.getUser().getWorkspaces();
    }

    /**
     * Has only a no-headers form and asks the user-details service, not the VSE service, for every
     * VSE visible to the user.
     */
    public Response<List<BlazeVseDto>> getAllUserBlazeVses() {
        return userDetailsRestService.getUserAllBlazeVses(null);
    }

    /**
     * Builds a fresh default PageableCriteria on each call, so that class's no-argument defaults
     * decide which page of services is asked for.
     */
    public Response<List<ServiceDto>> getAllServices(long workspaceId) {
        return serviceRestService.getServices(workspaceId, new PageableCriteria(), null);
    }

    /**
     * Same default criteria as the no-headers overload, with the caller's headers forwarded.
     */
    public Response<List<ServiceDto>> getAllServices(long workspaceId, Map<String, String> headers) {
        return serviceRestService.getServices(workspaceId, new PageableCriteria(), headers);
    }

    /**
     * The caller's criteria object is passed through unchanged, so its paging fields control the
     * result.
     */
    public Response<List<ServiceDto>> getServices(long workspaceId, PageableCriteria request) {
        return serviceRestService.getServices(workspaceId, request, null);
    }

    public Response<List<ServiceDto>> getServices(long workspaceId, PageableCriteria request, Map<String, String> headers) {
        return serviceRestService.getServices(workspaceId, request, headers);
    }

    /**
     * Fetches one service by id within the workspace, with null headers.
     */
    public Response<ServiceDto> getService(long workspaceId, long id) {
        return serviceRestService.getService(workspaceId, id, null);
    }

    public Response<ServiceDto> getService(long workspaceId, long id, Map<String, String> headers) {
        return serviceRestService.getService(workspaceId, id, headers);
    }

    /**
     * Sends the given DTO as the new service and returns the service's response to the create
     * call.
     */
    public Response<ServiceDto> createService(long workspaceId, ServiceDto service) {
        return serviceRestService.createService(workspaceId, service, null);
    }

    public Response<ServiceDto> createService(long workspaceId, ServiceDto service, Map<String, String> headers) {
        return serviceRestService.createService(workspaceId, service, headers);
    }

    /**
     * The target is picked by serviceId; the DTO carries the new content and is passed on
     * unchanged.
     */
    public Response<ServiceDto> updateService(long workspaceId, long serviceId, ServiceDto service) {
        return serviceRestService.updateService(workspaceId, serviceId, service, null);
    }

    public Response<ServiceDto> updateService(long workspaceId, long serviceId, ServiceDto service, Map<String, String> headers) {
        return serviceRestService.updateService(workspaceId, serviceId, service, headers);
    }

    /**
     * Has no headers overload; the transaction service's method for this call takes no header map
     * at all, and the names list is passed as given.
     */
    public Response<List<TransactionDto>> getTransactionsFromServiceByNames(long workspaceId, long serviceId, List<String> names) {
        return transactionRestService.getTransactionsFromServiceByNames(workspaceId, serviceId, names);
    }

    /**
     * Lists every transaction of one service with null headers; no paging arguments are involved.
     */
    public Response<List<TransactionDto>> getAllTransactionsFromService(long workspaceId, long serviceId) {
        return transactionRestService.getAllTransactionsFromService(workspaceId, serviceId, null);
    }

    public Response<List<TransactionDto>> getAllTransactionsFromService(long workspaceId, long serviceId, Map<String, String> headers) {
        return transactionRestService.getAllTransactionsFromService(workspaceId, serviceId, headers);
    }

    /**
     * Paged form of the list call: limit and skip go straight to the service with no headers and
     * no range check here.
     */
    public Response<List<TransactionDto>> getAllTransactionsFromServiceByLimit(long workspaceId, long serviceId, int limit, int skip) {
        return transactionRestService.getAllTransactionsFromServiceByLimit(workspaceId, serviceId, limit, skip);
    }

    /**
     * Unlike most calls here, it takes no workspace id argument; the criteria object is forwarded
     * as is.
     */
    public Response<List<TransactionDto>> getTransactions(TransactionCriteria request) {
        return transactionRestService.getTransactions(request, null);
    }

    public Response<List<TransactionDto>> getTransactions(TransactionCriteria request, Map<String, String> headers) {
        return transactionRestService.getTransactions(request, headers);
    }

    /**
     * Looks up one transaction by id inside the workspace.
     */
    public Response<TransactionDto> getTransaction(long workspaceId, long id) {
        return transactionRestService.getTransaction(workspaceId, id, null);
    }

    public Response<TransactionDto> getTransaction(long workspaceId, long id, Map<String, String> headers) {
        return transactionRestService.getTransaction(workspaceId, id, headers);
    }

    /**
     * Creates transactions from an in-memory list and applies the given label set, with null
     * headers.
     */
    public Response<List<TransactionDto>> createTransactions(long workspaceId, long serviceId, TransactionsListDto list, Set<String> labels) {
        return transactionRestService.createTransactions(workspaceId, serviceId, list, labels, null);
    }

    public Response<List<TransactionDto>> createTransactions(long workspaceId, long serviceId, TransactionsListDto list, Set<String> labels, Map<String, String> headers) {
        return transactionRestService.createTransactions(workspaceId, serviceId, list, labels, headers);
    }

    /**
     * Same as createTransactions, but the transactions come from a file handed to the service
     * instead of a DTO list.
     */
    public Response<List<TransactionDto>> createTransactionsFromFile(long workspaceId, long serviceId, File sourceFile, Set<String> labels) {
        return transactionRestService.createTransactionsFromFile(workspaceId, serviceId, sourceFile, labels, null);
    }

    public Response<List<TransactionDto>> createTransactionsFromFile(long workspaceId, long serviceId, File sourceFile, Set<String> labels, Map<String, String> headers) {
        return transactionRestService.createTransactionsFromFile(workspaceId, serviceId, sourceFile, labels, headers);
    }

    /**
     * The id picks the transaction and the DTO carries its new content; both are forwarded
     * unchanged.
     */
    public Response<TransactionDto> updateTransaction(long workspaceId, long id, TransactionDto transactionDto) {
        return transactionRestService.updateTransaction(workspaceId, id, transactionDto, null);
    }

    public Response<TransactionDto> updateTransaction(long workspaceId, long id, TransactionDto transactionDto, Map<String, String> headers) {
        return transactionRestService.updateTransaction(workspaceId, id, transactionDto, headers);
    }

    /**
     * Returns nothing, so the caller gets no response object to check for this delete.
     */
    public void deleteTransaction(long workspaceId, long transactionId) {
        transactionRestService.deleteTransaction(workspaceId, transactionId, null);
    }

    public void deleteTransaction(long workspaceId, long transactionId, Map<String, String> headers) {
        transactionRestService.deleteTransaction(workspaceId, transactionId, headers);
    }

    /**
     * The list element type is a wildcard subtype of ServiceMockDto, so callers read mocks through
     * that base type.
     */
    public Response<List<? extends ServiceMockDto>> getAllServiceMocks(long workspaceId) {
        return serviceMockRestService.getAllServiceMocks(workspaceId, null);
    }

    public Response<List<? extends ServiceMockDto>> getAllServiceMocks(long workspaceId, Map<String, String> headers) {
        return serviceMockRestService.getAllServiceMocks(workspaceId, headers);
    }

    /**
     * Mocks tied to one bridge come back as ServiceMockMarDto rather than the wildcard base type
     * used by the other list calls.
     */
    public Response<List<ServiceMockMarDto>> getServiceMocksByBridge(long workspaceId, long svBridgeId) {
        return serviceMockRestService.getServiceMocksByBridge(workspaceId, svBridgeId, null);
    }

    public Response<List<ServiceMockMarDto>> getServiceMocksByBridge(long workspaceId, long svBridgeId, Map<String, String> headers) {
        return serviceMockRestService.getServiceMocksByBridge(workspaceId, svBridgeId, headers);
    }

    /**
     * The filter string is passed to the service unchanged; this class does no matching of its
     * own.
     */
    public Response<List<? extends ServiceMockDto>> getServiceMocksByName(long workspaceId, String filter) {
        return serviceMockRestService.getServiceMocksByName(workspaceId, filter, null);
    }

    public Response<List<? extends ServiceMockDto>> getServiceMocksByName(long workspaceId, String filter, Map<String, String> headers) {
        return serviceMockRestService.getServiceMocksByName(workspaceId, filter, headers);
    }

    /**
     * Single mock by id, typed as a wildcard subtype like the list calls.
     */
    public Response<? extends ServiceMockDto> getServiceMock(long workspaceId, long serviceMockId) {
        return serviceMockRestService.getServiceMock(workspaceId, serviceMockId, null);
    }

    public Response<? extends ServiceMockDto> getServiceMock(long workspaceId, long serviceMockId, Map<String, String> headers) {
        return serviceMockRestService.getServiceMock(workspaceId, serviceMockId, headers);
    }

    /**
     * Returns the mock's settings DTO rather than the mock itself.
     */
    public Response<ServiceMockSettingsDto> getServiceMockSettings(long workspaceId, long serviceMockId) {
        return serviceMockRestService.getServiceMockSettings(workspaceId, serviceMockId, null);
    }

    public Response<ServiceMockSettingsDto> getServiceMockSettings(long workspaceId, long serviceMockId, Map<String, String> headers) {
        return serviceMockRestService.getServiceMockSettings(workspaceId, serviceMockId, headers);
    }

    /**
     * Sends an update DTO for one mock and returns the mock as the service reports it.
     */
    public Response<? extends ServiceMockDto> updateServiceMock(long workspaceId, long serviceMockId, ServiceMockUpdateDto update) {
        return serviceMockRestService.updateServiceMock(workspaceId, serviceMockId, update, null);
    }

    public Response<? extends ServiceMockDto> updateServiceMock(long workspaceId, long serviceMockId, ServiceMockUpdateDto update, Map<String, String> headers) {
        return serviceMockRestService.updateServiceMock(workspaceId, serviceMockId, update, headers);
    }

    /**
     * Forwards to the service's heartBeatServiceMock; the public name differs from the service
     * method it calls.
     */
    public Response<Boolean> patchHeartBeat(long workspaceId, long serviceMockId, ServiceMockPatchDto heartbeat) {
        return serviceMockRestService.heartBeatServiceMock(workspaceId, serviceMockId, heartbeat, null);
    }

    public Response<Boolean> patchHeartBeat(long workspaceId, long serviceMockId, ServiceMockPatchDto heartbeat, Map<String, String> headers) {
        return serviceMockRestService.heartBeatServiceMock(workspaceId, serviceMockId, heartbeat, headers);
    }

    /**
     * Takes a URL and a local output path rather than workspace and mock ids, and has no headers
     * overload.
     */
    public void downloadServiceMockDatasetFile(String sasUrl, String outputPath) {
        serviceMockRestService.downloadServiceMockDatasetFile(sasUrl, outputPath);
    }

    /**
     * Log events go through the separate mock-log service, not the main service-mock service.
     */
    public Response<Boolean> updateLogs(long workspaceId, long id, List<TransactionEvent> logs) {
        return serviceMockLogRestService.updateLogs(workspaceId, id, logs, null);
    }

    public Response<Boolean> updateLogs(long workspaceId, long id, List<TransactionEvent> logs, Map<String, String> headers) {
        return serviceMockLogRestService.updateLogs(workspaceId, id, logs, headers);
    }

    /**
     * Lists the workspace's bridges with null headers.
     */
    public Response<List<SvBridgeDto>> getAllSvBridges(long workspaceId) {
        return svRestService.getAllSvBridges(workspaceId, null);
    }

    public Response<List<SvBridgeDto>> getAllSvBridges(long workspaceId, Map<String, String> headers) {
        return svRestService.getAllSvBridges(workspaceId, headers);
    }

    /**
     * Fetches one bridge by id.
     */
    public Response<SvBridgeDto> getSvBridge(long workspaceId, long svBridgeId) {
        return svRestService.getSvBridge(workspaceId, svBridgeId, null);
    }

    public Response<SvBridgeDto> getSvBridge(long workspaceId, long svBridgeId, Map<String, String> headers) {
        return svRestService.getSvBridge(workspaceId, svBridgeId, headers);
    }

    /**
     * The update DTO is a separate type from the bridge DTO that comes back.
     */
    public Response<SvBridgeDto> updateSvBridge(long workspaceId, long svBridgeId, SvBridgeUpdateDto update) {
        return svRestService.updateSvBridge(workspaceId, svBridgeId, update, null);
    }

    public Response<SvBridgeDto> updateSvBridge(long workspaceId, long svBridgeId, SvBridgeUpdateDto update, Map<String, String> headers) {
        return svRestService.updateSvBridge(workspaceId, svBridgeId, update, headers);
    }

    /**
     * Sends the given list of mock deployments for one bridge; the Boolean result is whatever the
     * service returns.
     */
    public Response<Boolean> patchBridgeDeployments(long workspaceId, long svBridgeId, List<MarServiceMockDto> mars) {
        return svRestService.patchBridgeDeployments(workspaceId, svBridgeId, mars, null);
    }

    public Response<Boolean> patchBridgeDeployments(long workspaceId, long svBridgeId, List<MarServiceMockDto> mars, Map<String, String> headers) {
        return svRestService.patchBridgeDeployments(workspaceId, svBridgeId, mars, headers);
    }

    /**
     * The credential filter string is forwarded as is to narrow the locations returned.
     */
    public Response<List<LocationDto>> getSvLocations(long workspaceId, String filterByCredentialId) {
        return svRestService.getSvLocations(workspaceId, filterByCredentialId, null);
    }

    public Response<List<LocationDto>> getSvLocations(long workspaceId, String filterByCredentialId, Map<String, String> headers) {
        return svRestService.getSvLocations(workspaceId, filterByCredentialId, headers);
    }

    /**
     * Registry entries go in and location DTOs come back from the same call.
     */
    public Response<List<LocationDto>> updateSvLocations(long workspaceId, long svBridgeId, List<RegistryDto> locations) {
        return svRestService.updateSvLocations(workspaceId, svBridgeId, locations, null);
    }

    public Response<List<LocationDto>> updateSvLocations(long workspaceId, long svBridgeId, List<RegistryDto> locations, Map<String, String> headers) {
        return svRestService.updateSvLocations(workspaceId, svBridgeId, locations, headers);
    }

    /**
     * The VSE list arrives already wrapped in a Response and is forwarded in that wrapper,
     * together with the tracking id.
     */
    public Response<List<RegistryDto>> updateSvVses(long workspaceId, long svBridgeId, String trackingId, Response<List<RegistryDto>> vses) {
        return svRestService.updateSvVses(workspaceId, svBridgeId, trackingId, vses, null);
    }

    public Response<List<RegistryDto>> updateSvVses(long workspaceId, long svBridgeId, String trackingId, Response<List<RegistryDto>> vses, Map<String, String> headers) {
        return svRestService.updateSvVses(workspaceId, svBridgeId, trackingId, vses, headers);
    }

    /**
     * Argument order is workspace, import id, bridge id, and it is forwarded in that same order,
     * so callers must not swap the two ids.
     */
    public Response<VseImportTrackingDto> updateVseImportStatus(long workspaceId, long vseImportId, long svBridgeId, VseImportTrackingDto vseImport) {
        return svRestService.updateVseImportStatus(workspaceId, vseImportId, svBridgeId, vseImport, null);
    }

    public Response<VseImportTrackingDto> updateVseImportStatus(long workspaceId, long vseImportId, long svBridgeId, VseImportTrackingDto vseImport, Map<String, String> headers) {
        return svRestService.updateVseImportStatus(workspaceId, vseImportId, svBridgeId, vseImport, headers);
    }

    /**
     * Has only a no-headers form and returns nothing, so the caller cannot see the outcome from
     * here.
     */
    public void synchronizeLocations(long workspaceId) {
        svRestService.synchronizeLocations(workspaceId, null);
    }

    /**
     * Returns the download link as a string response rather than fetching the asset.
     */
    public Response<String> getAssetDownloadLink(long workspaceId, long assetId) {
        return assetRestService.getAssetDownloadLink(workspaceId, assetId, null);
    }

    public Response<String> getAssetDownloadLink(long workspaceId, long assetId, Map<String, String> headers) {
        return assetRestService.getAssetDownloadLink(workspaceId, assetId, headers);
    }

    /**
     * Downloads the asset to the given destination path; the method returns nothing.
     */
    public void downloadAsset(long workspaceId, long assetId, String destinationPath) {
        assetRestService.downloadAsset(workspaceId, assetId, destinationPath, null);
    }

    public void downloadAsset(long workspaceId, long assetId, String destinationPath, Map<String, String> headers) {
        assetRestService.downloadAsset(workspaceId, assetId, destinationPath, headers);
    }

    /**
     * Uploads a MAR file with labels and returns a tracking DTO rather than the asset itself.
     */
    public Response<TrackingDto> uploadMarAsset(long workspaceId, long serviceId, File marFile, Set<String> labels) {
        return assetRestService.uploadMarAsset(workspaceId, serviceId, marFile, labels, null);
    }

    public Response<TrackingDto> uploadMarAsset(long workspaceId, long serviceId, File marFile, Set<String> labels, Map<String, String> headers) {
        return assetRestService.uploadMarAsset(workspaceId, serviceId, marFile, labels, headers);
    }

    /**
     * Updates the asset from a MarDto and returns the resulting asset DTO.
     */
    public Response<AssetDto> updateAsset(long workspaceId, long assetId, MarDto mar) {
        return assetRestService.updateAsset(workspaceId, assetId, mar, null);
    }

    public Response<AssetDto> updateAsset(long workspaceId, long assetId, MarDto mar, Map<String, String> headers) {
        return assetRestService.updateAsset(workspaceId, assetId, mar, headers);
    }

    /**
     * Fetches the asset's metadata DTO.
     */
    public Response<AssetDto> getAsset(long workspaceId, long assetId) {
        return assetRestService.getAsset(workspaceId, assetId, null);
    }

    public Response<AssetDto> getAsset(long workspaceId, long assetId, Map<String, String> headers) {
        return assetRestService.getAsset(workspaceId, assetId, headers);
    }

    /**
     * Tracking records are addressed by a string id alone, with no workspace id.
     */
    public Response<TrackingDto> updateTracking(String trackingId, TrackingDto tracking) {
        return trackingRestService.updateTracking(trackingId, tracking, null);
    }

    public Response<TrackingDto> updateTracking(String trackingId, TrackingDto tracking, Map<String, String> headers) {
        return trackingRestService.updateTracking(trackingId, tracking, headers);
    }

    /**
     * Reads a tracking record by its string id.
     */
    public Response<TrackingDto> getTracking(String trackingId) {
        return trackingRestService.getTracking(trackingId, null);
    }

    public Response<TrackingDto> getTracking(String trackingId, Map<String, String> headers) {
        return trackingRestService.getTracking(trackingId, headers);
    }

    /**
     * Lists VSEs for one workspace, unlike getAllUserBlazeVses, which goes through the
     * user-details service.
     */
    public Response<List<BlazeVseDto>> getAllBlazeVses(long workspaceId) {
        return blazeVseRestService.getAllBlazeVses(workspaceId, null);
    }

    public Response<List<BlazeVseDto>> getAllBlazeVses(long workspaceId, Map<String, String> headers) {
        return blazeVseRestService.getAllBlazeVses(workspaceId, headers);
    }

    /**
     * Fetches one VSE by id.
     */
    public Response<BlazeVseDto> getBlazeVse(long workspaceId, long blazeVseId) {
        return blazeVseRestService.getBlazeVse(workspaceId, blazeVseId, null);
    }

    public Response<BlazeVseDto> getBlazeVse(long workspaceId, long blazeVseId, Map<String, String> headers) {
        return blazeVseRestService.getBlazeVse(workspaceId, blazeVseId, headers);
    }

    /**
     * Update DTO in, full VSE DTO out.
     */
    public Response<BlazeVseDto> updateBlazeVse(long workspaceId, long blazeVseId, BlazeVseUpdateDto blazeVseUpdateDto) {
        return blazeVseRestService.updateBlazeVse(workspaceId, blazeVseId, blazeVseUpdateDto, null);
    }

    public Response<BlazeVseDto> updateBlazeVse(long workspaceId, long blazeVseId, BlazeVseUpdateDto blazeVseUpdateDto, Map<String, String> headers) {
        return blazeVseRestService.updateBlazeVse(workspaceId, blazeVseId, blazeVseUpdateDto, headers);
    }

    /**
     * Heartbeat is fire-and-forget from the caller's view: no result is returned.
     */
    public void sendBlazeVseHeartbeat(long workspaceId, long blazeVseId, BlazeVseHeartbeatDto blazeVseHeartbeatDto) {
        blazeVseRestService.sendBlazeVseHeartbeat(workspaceId, blazeVseId, blazeVseHeartbeatDto, null);
    }

    public void sendBlazeVseHeartbeat(long workspaceId, long blazeVseId, BlazeVseHeartbeatDto blazeVseHeartbeatDto, Map<String, String> headers) {
        blazeVseRestService.sendBlazeVseHeartbeat(workspaceId, blazeVseId, blazeVseHeartbeatDto, headers);
    }

    /**
     * Takes a boxed Long workspace id and headers, and always returns a StatusResponse instead of
     * letting BlazeSvApiClientException escape.
     */
    public StatusResponse<TrackingDto> bulkMarDeploy(Long workspaceId, BulkOperationDto mars, Map<String, String> headers) {

        try {
            StatusResponse<TrackingDto> response = serviceMockRestService.bulkMarDeployToAc(workspaceId, mars, headers);
            // On success the status code is overwritten with HttpStatus.OK's value, whatever the
            // returned object held before.
            response.setStatusCode(HttpStatus.OK.value());
            return response;
        } catch (BlazeSvApiClientException e) {
            // On failure a fresh response is built with API version 1, the exception's message and
            // its status code. For example, an exception carrying 404 gives a response with code
            // 404, that message, and no result.
            StatusResponse<TrackingDto> response = new StatusResponse<>();
            response.setApiVersion(1);
            response.setError(e.getMessage());
            response.setStatusCode(e.getStatusCode());
            return response;
        }
    }

    /**
     * Has no headers parameter and forwards its arguments in a different order from its own
     * signature: shipId and mockName go before marFile. Any reordering must keep the service's
     * order.
     */
    public Response<TrackingDto> deployMarAsset(
            long workspaceId,
            long serviceId,
            String tags,
            String harborId,
            File marFile,
            String shipId,
            String mockName) {

        return assetRestService.deployMarAsset(workspaceId, serviceId, tags, harborId, shipId, mockName, marFile);
    }

    /**
     * Uses a raw StatusResponse type. On success it returns an empty response with code 204 and no
     * body; on failure it gets the same API-version-1 error response as the other lifecycle calls.
     */
    public StatusResponse deleteServiceMock(long workspaceId, long mockId, Map<String, String> headers) {

        try {
            serviceMockRestService.deleteServiceMock(workspaceId, mockId, headers);
            StatusResponse response = new StatusResponse<>();
            // The code is the literal 204 rather than a constant like the HttpStatus.OK used in
            // bulkMarDeploy.
            response.setStatusCode(204);
            return response;
        } catch (BlazeSvApiClientException e) {
            StatusResponse response = new StatusResponse<>();
            response.setApiVersion(1);
            response.setError(e.getMessage());
            response.setStatusCode(e.getStatusCode());
            return response;
        }
    }

    /**
     * The three nulls fill service parameters that this facade does not expose, so callers cannot
     * set them here.
     */
    public StatusResponse<TrackingDto> stopServiceMock(long workspaceId, long mockId, Map<String, String> headers) {

        try {
            StatusResponse<TrackingDto> response = serviceMockRestService.stopServiceMock(workspaceId, mockId, null, null, null, headers);
            // On success the literal 200 replaces whatever code the service's response carried.
            response.setStatusCode(200);
            return response;
        } catch (BlazeSvApiClientException e) {
            // The error response is built raw and returned as the typed StatusResponse, so its
            // result stays unset.
            StatusResponse response = new StatusResponse<>();
            response.setApiVersion(1);
            response.setError(e.getMessage());
            response.setStatusCode(e.getStatusCode());
            return response;
        }
    }

    /**
     * Same pattern as stopServiceMock: three nulls for parameters this facade does not expose, and
     * the caller's headers go last.
     */
    public StatusResponse<TrackingDto> deployServiceMock(long workspaceId, long serviceMockId, Map<String, String> headers) {

        try {
            StatusResponse<TrackingDto> response = serviceMockRestService.deployServiceMock(workspaceId, serviceMockId, null, null, null, headers);
            // On success the literal 200 is forced onto the returned response.
            response.setStatusCode(200);
            return response;
        } catch (BlazeSvApiClientException e) {
            // Failure maps the exception's message and status code into a fresh API-version-1
            // response instead of rethrowing.
            StatusResponse response = new StatusResponse<>();
            response.setApiVersion(1);
            response.setError(e.getMessage());
            response.setStatusCode(e.getStatusCode());
            return response;
        }
    }
}
