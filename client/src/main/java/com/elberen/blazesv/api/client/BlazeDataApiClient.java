/*
 * Client for data-model operations that wraps one BlazeDataRestService, built over its own REST
 * client. Read and generate calls pass straight through. createModel and createLinks first
 * assemble a request envelope, a BlazeDataBaseDto whose data body carries a type string and an
 * attributes object, and then send it with the caller's credentials.
 */
package com.elberen.blazesv.api.client;

import com.lordavo.api.v4.LordaVoCredentials;
import com.elberen.blazesv.api.client.config.BlazeSvClientConfig;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.api.client.service.BlazeDataRestService;
import com.elberen.blazesv.entity.api.dto.blazedata.BlazeDataBaseDto;
import com.elberen.blazesv.entity.api.dto.blazedata.BlazeDataLinksDto;
import com.elberen.blazesv.entity.api.dto.blazedata.BlazeDataModelAttributesDto;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

public class BlazeDataApiClient {
    private final BlazeDataRestService blazeDataRestService;

    public BlazeDataApiClient(BlazeSvClientConfig config) {
        RestApiClient client = new BlazeSvRestApiClient(config);
        blazeDataRestService = new BlazeDataRestService(client);
    }

    public List<BlazeDataLinksDto> getLinks(Long workspaceId, Long serviceId, LordaVoCredentials credentials) {
        Response<List<BlazeDataLinksDto>> linksResponse = blazeDataRestService.getBlazeDataServiceLinks(workspaceId, serviceId, credentials);
        // Only the result of the response is returned, and the other response fields are dropped
        // here.
        return linksResponse.getResult();
    }

    /*
     * Generates data for the model identified by childId, using the given data settings
     */
    public Map<String, Object> generateData(Long workspaceId, String childId, Object dataSettings, LordaVoCredentials credentials) {
        return blazeDataRestService.generateBlazeData(workspaceId, childId, dataSettings, credentials);
    }

    /*
     * Retrieves the model identified by childId
     */
    public Map<String, Object> getModel(Long workspaceId, String childId, LordaVoCredentials credentials) {
        return blazeDataRestService.getModel(workspaceId, childId, credentials);
    }


    public Response<BlazeDataModelAttributesDto> createModel(Long workspaceId, Long serviceId, String serviceName, JsonNode entities, LordaVoCredentials credentials) {
        BlazeDataBaseDto<BlazeDataModelAttributesDto> dataModelDto = new BlazeDataBaseDto<>();
        dataModelDto.setData(new BlazeDataBaseDto.BlazeDataBodyDto());
        dataModelDto.getData().setType("datamodel");
        BlazeDataModelAttributesDto attributesDto = new BlazeDataModelAttributesDto();
        // A null serviceName leaves id and title unset instead of building them from the text
        // null. Whitespace is stripped only in the id, and the id prefix is mS where the title
        // uses MS. For serviceName "Order Api" and serviceId 7, the id is datamodels/mS-OrderApi-7
        // and the title is MS-Order Api-7.
        if (serviceName != null) {
            attributesDto.setId("datamodels/mS-" + serviceName.replaceAll("\\s+", "") + "-" + serviceId);
            attributesDto.setTitle("MS-" + serviceName + "-" + serviceId);
        }
        // Entities are set only when given; otherwise the attribute keeps whatever default the DTO
        // has.
        if (entities != null) {
            attributesDto.setEntities(entities);
        }
        dataModelDto.getData().setAttributes(attributesDto);
        return blazeDataRestService.createModel(workspaceId, dataModelDto, credentials);
    }

    public Response<BlazeDataLinksDto> createLinks(Long workspaceId, Long serviceId, String modelId, LordaVoCredentials credentials) {
        BlazeDataBaseDto<BlazeDataLinksDto> dataModelDto = new BlazeDataBaseDto<>();
        dataModelDto.setData(new BlazeDataBaseDto.BlazeDataBodyDto());
        dataModelDto.getData().setType("datamodellink");
        BlazeDataLinksDto attributes = new BlazeDataLinksDto();
        // The parent id comes from the service id alone, so serviceId 7 gives MS-service-7. The
        // link always goes from a parent of type mock-svc to a child of type model, with modelId
        // as the child.
        attributes.setParentId("MS-service-" + serviceId);
        attributes.setChildId(modelId);
        attributes.setParentType("mock-svc");
        attributes.setChildType("model");
        dataModelDto.getData().setAttributes(attributes);
        return blazeDataRestService.createLinks(workspaceId, dataModelDto, credentials);
    }
}
