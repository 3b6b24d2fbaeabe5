/*
 * Calls the data-model and link endpoints of a workspace. Every method authenticates with
 * LordaVoCredentials rather than a header map. Model and link creation return a typed Response.
 * Generation and model lookup return the raw JSON as a Map, so callers must read the keys
 * themselves. Service links are looked up by a parent id built from the service id, with the
 * parent type fixed to mock-svc in the query.
 */
package com.elberen.blazesv.api.client.service;

import com.lordavo.api.v4.LordaVoCredentials;
import com.elberen.blazesv.api.client.RestApiClient;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.entity.api.dto.blazedata.BlazeDataBaseDto;
import com.elberen.blazesv.entity.api.dto.blazedata.BlazeDataLinksDto;
import com.elberen.blazesv.entity.api.dto.blazedata.BlazeDataModelAttributesDto;
import com.fasterxml.jackson.core.type.TypeReference;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class BlazeDataRestService {

    public static final String SERVICE_LINKS_MAPPING =
            "/api/v1/workspaces/{0,number,#}/links?parentId={1}&parentType=mock-svc";
    public static final String BLAZE_DATA_CREATE = "/api/v1/workspaces/{0,number,#}/datamodels";
    public static final String BLAZE_DATA_LINKS = "/api/v1/workspaces/{0,number,#}/links";
    public static final String BLAZE_DATA_GENERATE =
            "/api/v1/workspaces/{0,number,#}/datamodels/{1}/generate";
    public static final String BLAZE_DATA_GET_MODEL =
            "/api/v1/workspaces/{0,number,#}/datamodels/{1}";

    /**
     * Prefix for the parent id that links a data model to a service mock; the service id is
     * appended to it.
     */
    public static final String PARENT_ID_PREFIX = "MS-service-";

    private final RestApiClient client;

    public BlazeDataRestService(RestApiClient client) {
        this.client = client;
    }

    /**
     * Authenticates with LordaVoCredentials instead of a header map; a null workspaceId is
     * formatted as "null" in the path.
     */
    @Nonnull
    public Response<List<BlazeDataLinksDto>> getBlazeDataServiceLinks(
            Long workspaceId, Long serviceId, LordaVoCredentials credentials) {
        // The parent id goes into a plain {1} slot, so it appears as built, e.g. "MS-service-42",
        // with no number formatting and no URL-encoding.
        return client.get(
                MessageFormat.format(SERVICE_LINKS_MAPPING, workspaceId, generateParentId(serviceId)),
                new TypeReference<Response<List<BlazeDataLinksDto>>>() {},
                credentials);
    }

    public Map<String, Object> generateBlazeData(
            Long workspaceId,
            String modelId,
            Object dataGenerationConfig,
            LordaVoCredentials credentials) {
        // The modelId is put into the path as given, without encoding. The config object is sent
        // as the request body.
        return client.post(
                MessageFormat.format(BLAZE_DATA_GENERATE, workspaceId, modelId),
                new TypeReference<Map<String, Object>>() {},
                dataGenerationConfig,
                credentials);
    }

    /**
     * Returns the model as an untyped map, not as a Response wrapper.
     */
    public Map<String, Object> getModel(
            Long workspaceId, String modelId, LordaVoCredentials credentials) {
        return client.get(
                MessageFormat.format(BLAZE_DATA_GET_MODEL, workspaceId, modelId),
                new TypeReference<Map<String, Object>>() {},
                credentials);
    }

    public Response<BlazeDataModelAttributesDto> createModel(
            Long workspaceId,
            BlazeDataBaseDto<BlazeDataModelAttributesDto> dataModelDto,
            LordaVoCredentials credentials) {
        return client.post(
                MessageFormat.format(BLAZE_DATA_CREATE, workspaceId),
                new TypeReference<Response<BlazeDataModelAttributesDto>>() {},
                dataModelDto,
                credentials);
    }

    public Response<BlazeDataLinksDto> createLinks(
            Long workspaceId,
            BlazeDataBaseDto<BlazeDataLinksDto> dataModelDto,
            LordaVoCredentials credentials) {
        return client.post(
                MessageFormat.format(BLAZE_DATA_LINKS, workspaceId),
                new TypeReference<Response<BlazeDataLinksDto>>() {},
                dataModelDto,
                credentials);
    }

    /**
     * String concatenation turns serviceId 42 into "MS-service-42", and a null id into
     * "MS-service-null".
     */
    private String generateParentId(Long smId) {
        return PARENT_ID_PREFIX + smId;
    }
}
