/*
 * Wraps the SV endpoints of a workspace: bridges, their deployments, locations, VSE lists and VSE
 * import status, plus a call that synchronizes locations. Each method formats a path template with
 * the workspace id first, then any bridge, import or tracking id. It passes the path to the shared
 * RestApiClient with a TypeReference for the reply wrapped in a Response. Reads use GET and most
 * writes use PATCH, while the synchronize call is a POST with no body.
 */
package com.elberen.blazesv.api.client.service;

import com.elberen.blazesv.api.client.RestApiClient;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.entity.api.dto.LocationDto;
import com.elberen.blazesv.entity.api.dto.smock.sv.MarServiceMockDto;
import com.elberen.blazesv.entity.api.dto.smock.sv.RegistryDto;
import com.elberen.blazesv.entity.api.dto.smock.sv.SvBridgeDto;
import com.elberen.blazesv.entity.api.dto.smock.sv.SvBridgeUpdateDto;
import com.elberen.blazesv.entity.api.dto.tracking.VseImportTrackingDto;
import com.fasterxml.jackson.core.type.TypeReference;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

public class SvRestService {

    public static final String ALL_SV_BRIDGES_ROOT = "/api/v1/workspaces/{0,number,#}/sv/bridges";
    public static final String SINGLE_SV_BRIDGE_ROOT = "/api/v1/workspaces/{0,number,#}/sv/bridges/{1,number,#}";
    public static final String SV_BRIDGE_DEPLOYMENTS = "/api/v1/workspaces/{0,number,#}/sv/bridges/{1,number,#}/deployments";
    public static final String SV_LOCATIONS_ROOT = "/api/v1/workspaces/{0,number,#}/sv/locations";
    /**
     * trackingId fills a plain {2} slot, so the string is inserted as given, while bridge and
     * import ids use {n,number,#} and print without grouping separators.
     */
    public static final String SV_VSES_ROOT = "/api/v1/workspaces/{0,number,#}/sv/vses?bridgeId={1,number,#}&trackingId={2}";
    public static final String SV_VSES_IMPORT_ROOT = "/api/v1/workspaces/{0,number,#}/sv/vses/import?importId={1,number,#}&bridgeId={2,number,#}";
    public static final String SYNC_LOC_ROOT = "/api/v1/workspaces/{0,number,#}/locations";
    public static final String USER_ROOT = "/api/v1/user";


    private final RestApiClient client;

    public SvRestService(RestApiClient client) {
        this.client = client;
    }

    public Response<List<SvBridgeDto>> getAllSvBridges(long workspaceId, Map<String, String> headers) {
        return client.get(
                MessageFormat.format(ALL_SV_BRIDGES_ROOT, workspaceId),
                new TypeReference<Response<List<SvBridgeDto>>>() {}, headers
        );
    }

    public Response<SvBridgeDto> getSvBridge(long workspaceId,
                                             long svBridgeId,
                                             Map<String, String> headers) {
        return client.get(MessageFormat.format(SINGLE_SV_BRIDGE_ROOT, workspaceId, svBridgeId),
                new TypeReference<Response<SvBridgeDto>>() {}, headers);
    }

    public Response<List<LocationDto>> getSvLocations(long workspaceId,
                                                      String filterByCredentialId,
                                                      Map<String, String> headers) {

        // The filter is appended to the pattern before formatting, so MessageFormat parses it too:
        // a quote or brace in the id is treated as pattern syntax. With a null filter, the plain
        // locations path is used.
        String url = SV_LOCATIONS_ROOT;
        if (filterByCredentialId != null) {
            url += "?filterByCredentialId=" + filterByCredentialId;
        }
        return client.get(
                MessageFormat.format(url, workspaceId),
                new TypeReference<Response<List<LocationDto>>>() {},
                headers);
    }

    /**
     * POSTs to /locations/synchronize, outside the sv sub-path, with null for both the response
     * type and the body; the client's return value is discarded.
     */
    public void synchronizeLocations(long workspaceId, Map<String, String> headers) {
        String url = SYNC_LOC_ROOT + "/synchronize";
        client.post(
                MessageFormat.format(url, workspaceId),
                null, null, headers);
    }


    /**
     * PATCHes the bridge changes and returns the bridge decoded from the reply.
     */
    public Response<SvBridgeDto> updateSvBridge(long workspaceId,
                                                long svBridgeId,
                                                SvBridgeUpdateDto svBridge,
                                                Map<String, String> headers) {
        return client.patch(
                MessageFormat.format(SINGLE_SV_BRIDGE_ROOT, workspaceId, svBridgeId),
                new TypeReference<Response<SvBridgeDto>>() {}, svBridge, headers);
    }

    /**
     * Sends the whole list of MAR mocks as the PATCH body; the reply is only a Boolean.
     */
    public Response<Boolean> patchBridgeDeployments(long workspaceId,
                                                    long bridgeId,
                                                    List<MarServiceMockDto> marMockServices,
                                                    Map<String, String> headers) {
        return client.patch(
                MessageFormat.format(SV_BRIDGE_DEPLOYMENTS, workspaceId, bridgeId),
                new TypeReference<Response<Boolean>>() {}, marMockServices, headers);
    }

    /**
     * The bridge id travels as a query parameter on the locations path; as the decimal text of a
     * long, it needs no escaping when joined to the pattern.
     */
    public Response<List<LocationDto>> updateSvLocations(long workspaceId,
                                                         long svBridgeId,
                                                         List<RegistryDto> locations,
                                                         Map<String, String> headers) {
        return client.patch(
                MessageFormat.format(SV_LOCATIONS_ROOT + "?bridgeId=" + svBridgeId, workspaceId),
                new TypeReference<Response<List<LocationDto>>>() {}, locations, headers);
    }

    /**
     * The request body is itself a Response wrapper around the registry list, not a bare list.
     */
    public Response<List<RegistryDto>> updateSvVses(long workspaceId,
                                                    long svBridgeId,
                                                    String trackingId,
                                                    Response<List<RegistryDto>> vses,
                                                    Map<String, String> headers) {
        return client.patch(
                MessageFormat.format(SV_VSES_ROOT, workspaceId, svBridgeId, trackingId),
                new TypeReference<Response<List<RegistryDto>>>() {}, vses, headers);
    }

    /**
     * Import id and bridge id fill slots 1 and 2 of the query template, in that order.
     */
    public Response<VseImportTrackingDto> updateVseImportStatus(long workspaceId,
                                                                long importId,
                                                                long svBridgeId,
                                                                VseImportTrackingDto importStatus,
                                                                Map<String, String> headers) {
        return client.patch(
                MessageFormat.format(SV_VSES_IMPORT_ROOT, workspaceId, importId, svBridgeId),
                new TypeReference<Response<VseImportTrackingDto>>() {}, importStatus, headers);
    }
}
