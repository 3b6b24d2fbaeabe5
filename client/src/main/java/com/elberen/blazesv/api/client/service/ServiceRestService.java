/*
 * Maps the workspace services endpoints onto four methods: list with paging criteria, read one,
 * create by POST and replace by PUT. Each method builds its path with MessageFormat, where
 * {0,number,#} prints ids without grouping separators. It then asks the shared RestApiClient to
 * decode the reply into a Response wrapper.
 */
package com.elberen.blazesv.api.client.service;

import com.elberen.blazesv.api.client.RestApiClient;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.entity.api.dto.ServiceDto;
import com.elberen.blazesv.entity.api.dto.criteria.PageableCriteria;
import com.fasterxml.jackson.core.type.TypeReference;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

public class ServiceRestService {

    public static final String ALL_SERVICES_ROOT = "/api/v1/workspaces/{0,number,#}/services";
    public static final String SINGLE_SERVICE_ROOT = "/api/v1/workspaces/{0,number,#}/services/{1,number,#}";

    private final RestApiClient client;

    public ServiceRestService(RestApiClient client) {
        this.client = client;
    }

    /**
     * criteria.toQueryString() is joined to the pattern before formatting, so MessageFormat parses
     * it as well: any single quote or brace in it is read as pattern syntax rather than copied.
     */
    public Response<List<ServiceDto>> getServices(long workspaceId, PageableCriteria criteria, Map<String, String> headers) {
        return client.get(
                MessageFormat.format(ALL_SERVICES_ROOT + criteria.toQueryString(), workspaceId),
                new TypeReference<Response<List<ServiceDto>>>() {
                }, headers
        );
    }

    public Response<ServiceDto> getService(long workspaceId,
                                           long serviceId,
                                           Map<String, String> headers) {
        return client.get(
                MessageFormat.format(SINGLE_SERVICE_ROOT, workspaceId, serviceId),
                new TypeReference<Response<ServiceDto>>() {
                }, headers
        );
    }

    /**
     * POSTs the DTO to the collection path, whereas updateService PUTs it to the path of one
     * service.
     */
    public Response<ServiceDto> createService(long workspaceId,
                                              ServiceDto service,
                                              Map<String, String> headers) {
        return client.post(
                MessageFormat.format(ALL_SERVICES_ROOT, workspaceId),
                new TypeReference<Response<ServiceDto>>() {
                }, service, headers
        );
    }

    public Response<ServiceDto> updateService(long workspaceId,
                                              long serviceId,
                                              ServiceDto service,
                                              Map<String, String> headers) {
        return client.put(
                MessageFormat.format(SINGLE_SERVICE_ROOT, workspaceId, serviceId),
                new TypeReference<Response<ServiceDto>>() {
                }, service, headers
        );
    }

}
