/*
 * Client for deploying and managing mock services that turns thrown client exceptions into
 * StatusResponse values instead of letting them propagate. Each operation calls
 * ServiceMockRestService or, for dependency configuration, ServiceMockConfigureRestService. On
 * success it stamps a fixed status code onto the response. On failure it builds a version-1 error
 * response from the exception's message and status code, and the dependency calls also copy the
 * exception's result. The held rest client is also used to read and change the server url.
 */
package com.elberen.blazesv.api.client;

import com.elberen.blazesv.api.client.config.BlazeSvClientConfig;
import com.elberen.blazesv.api.client.exception.BlazeSvApiClientException;
import com.elberen.blazesv.api.client.model.StatusResponse;
import com.elberen.blazesv.api.client.service.ServiceMockConfigureRestService;
import com.elberen.blazesv.api.client.service.ServiceMockRestService;
import com.elberen.blazesv.entity.api.dto.BulkOperationDto;
import com.elberen.blazesv.entity.api.dto.enums.HttpStatus;
import com.elberen.blazesv.entity.api.dto.taurus.TaurusValidationResult;
import com.elberen.blazesv.entity.api.dto.tracking.TrackingDto;

import java.util.Map;

public class DeployerServiceClient {

    private final DeployerServiceRestApiClient client;

    private final ServiceMockRestService serviceMockRestService;
    private final ServiceMockConfigureRestService serviceMockConfigureRestService;

    public DeployerServiceClient(BlazeSvClientConfig config) {
        // The standard service shares this client, so setServerUrl reaches it.
        client = new DeployerServiceRestApiClient(config);
        serviceMockRestService = new ServiceMockRestService(client);
        // The socket timeout is set to 0 on the caller's config after the first client is built
        // and before the second one. The configure service therefore gets a client built from the
        // changed config, and the caller's config object stays changed afterwards.
        config.setSocketTimeout(0);
        serviceMockConfigureRestService = new ServiceMockConfigureRestService(new DeployerServiceRestApiClient(config));
    }

    public DeployerServiceClient(BlazeSvClientConfig config, ServiceMockRestService serviceMockRestService, ServiceMockConfigureRestService serviceMockConfigureRestService) {
        // The injected services were built elsewhere, and this code does not tie them to this
        // client.
        client = new DeployerServiceRestApiClient(config);
        this.serviceMockRestService = serviceMockRestService;
        this.serviceMockConfigureRestService = serviceMockConfigureRestService;
    }

    public StatusResponse<TrackingDto> deployServiceMock(long workspaceId, long serviceMockId, String svCredentialsId, String svUsername, String svPassword, Map<String, String> headers) {
        try {
            StatusResponse<TrackingDto> response = serviceMockRestService.deployServiceMock(workspaceId, serviceMockId, svCredentialsId, svUsername, svPassword, headers);
            //set default success status code
            response.setStatusCode(200);
            return response;
        } catch (BlazeSvApiClientException e) {
            // The error keeps the exception's own status code. A 404 from the service becomes a
            // StatusResponse with statusCode 404, apiVersion 1 and the exception message as error.
            // Only client exceptions are caught here.
            return createV1ErrorResponse(e.getMessage(), e.getStatusCode());
        }
    }

    public StatusResponse deleteServiceMock(long workspaceId, long serviceMockId, Map<String, String> headers) {
        try {
            serviceMockRestService.deleteServiceMock(workspaceId, serviceMockId, headers);
            // The service's return value is not used; a fresh response carrying 204 is built
            // instead.
            StatusResponse response = new StatusResponse();
            response.setStatusCode(204);
            return response;
        } catch (BlazeSvApiClientException e) {
            return createV1ErrorResponse(e.getMessage(), e.getStatusCode());
        }
    }

    public StatusResponse<TrackingDto> stopServiceMock(long workspaceId, long serviceMockId, String svCredentialsId, String svUsername, String svPassword, Map<String, String> headers) {
        try {
            StatusResponse<TrackingDto> response = serviceMockRestService.stopServiceMock(workspaceId, serviceMockId, svCredentialsId, svUsername, svPassword, headers);
            //set default success status code
            response.setStatusCode(200);
            return response;
        } catch (BlazeSvApiClientException e) {
            return createV1ErrorResponse(e.getMessage(), e.getStatusCode());
        }
    }

    public StatusResponse<TrackingDto> configureServiceMock(long workspaceId, long serviceMockId, String svCredentialsId, String svUsername, String svPassword, Boolean keepBlazeData, Map<String, String> headers) {
        try {
            StatusResponse<TrackingDto> response = serviceMockRestService.configureServiceMock(workspaceId, serviceMockId, svCredentialsId, svUsername, svPassword, keepBlazeData, headers);
            //set default success status code
            response.setStatusCode(200);
            return response;
        } catch (BlazeSvApiClientException e) {
            return createV1ErrorResponse(e.getMessage(), e.getStatusCode());
        }
    }

    /**
     * Configures dependencies for a master mock service, with the given dependencies.
     *
     * @param workspaceId This user's workspace ID.
     * @param masterId This mock service's master ID.
     * @param dependencies The JSON, in string form, that contains the set of
     * dependencies to be configured.
     * @param headers This user's request headers.
     */
    public StatusResponse configureDependencies(long workspaceId, Long masterId, String dependencies, Map<String, String> headers) {
        try {
            // Dependency configuration goes through the service whose client was built after the
            // socket timeout was set to 0 in the one-argument constructor.
            StatusResponse<TrackingDto> response = serviceMockConfigureRestService.configureDependencies(workspaceId, masterId, dependencies, headers);
            response.setStatusCode(200);
            return response;
        } catch (BlazeSvApiClientException e) {
            // Unlike the plain error path, the exception's result is copied into the response, so
            // the failure details reach the caller.
            return createV1ErrorWithDetailsResponse(e.getMessage(), e.getStatusCode(), e.getResult());
        }
    }

    /**
     * Validates the given dependency JSON string.
     *
     * @param workspaceId This user's workspace ID.
     * @param dependencies The JSON, in string form, to be validated.
     * @param headers This user's request headers.
     */
    public StatusResponse validateDependencies(long workspaceId, String dependencies, Map<String, String> headers) {
        try {
            // Validation uses the standard service, not the one built after the timeout change.
            StatusResponse<TaurusValidationResult> response = serviceMockRestService.validateDependencies(workspaceId, dependencies, headers);
            response.setStatusCode(200);
            return response;
        } catch (BlazeSvApiClientException e) {
            return createV1ErrorWithDetailsResponse(e.getMessage(), e.getStatusCode(), e.getResult());
        }
    }

    public StatusResponse<TrackingDto> bulkMarDeploy(Long workspaceId, BulkOperationDto bulkOperationDto, Map<String, String> headers) {
        try {
            StatusResponse<TrackingDto> response = serviceMockRestService.bulkMarDeploy(workspaceId, bulkOperationDto, headers);
            //set default success status code
            response.setStatusCode(HttpStatus.OK.value());
            return response;
        } catch (BlazeSvApiClientException e) {
            // The exception message is replaced by a fixed text here, while the status code still
            // comes from the exception.
            return createV1ErrorResponse("Bulk deploy failed.", e.getStatusCode());
        }
    }

    public StatusResponse<TrackingDto> bulkMocks(Long workspaceId, BulkOperationDto bulkOperationDto, Map<String, String> headers) {
        try {
            StatusResponse<TrackingDto> response = serviceMockRestService.bulkMockOperations(workspaceId, bulkOperationDto, headers);
            //set default success status code
            response.setStatusCode(HttpStatus.OK.value());
            return response;
        } catch (BlazeSvApiClientException e) {
            return createV1ErrorResponse(e.getMessage(), e.getStatusCode());
        }
    }

    /**
     * Updates server url.
     */
    public void setServerUrl(String url) {
        // Only this client's url changes. In the one-argument constructor the configure service
        // has its own client, which keeps its previous url.
        client.setServerUrl(url);
    }

    public String getServerUrl() {
        return client.baseUrl;
    }

    /**
     * Builds the common error shape: apiVersion 1 with the given error text and status code, and
     * no result set.
     */
    private static <T> StatusResponse<T> createV1ErrorResponse(String error, int statusCode) {
        StatusResponse<T> response = new StatusResponse<>();
        response.setApiVersion(1);
        response.setError(error);
        response.setStatusCode(statusCode);
        return response;
    }

    private static <T> StatusResponse<T> createV1ErrorWithDetailsResponse(String error, int statusCode, T result) {
        StatusResponse<T> response = createV1ErrorResponse(error, statusCode);
        response.setResult(result);
        return response;
    }

}
