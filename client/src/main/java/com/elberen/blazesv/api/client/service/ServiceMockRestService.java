/*
 * Wraps the service-mock endpoints of the REST API in typed methods, each of which builds a path
 * from a MessageFormat template and hands it to the shared RestApiClient along with a Jackson
 * TypeReference describing the reply. Reads, updates, heartbeats and deletes go to the collection
 * path or to a path for one mock. Deploy, stop and configure are sent as GET requests whose query
 * string carries either a credentials id or a username and password, built by one shared helper.
 * Bulk operations send a BulkOperationDto by POST or PATCH. The class keeps no state besides the
 * client.
 */
package com.elberen.blazesv.api.client.service;

import com.elberen.blazesv.api.client.RestApiClient;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.api.client.model.StatusResponse;
import com.elberen.blazesv.entity.api.dto.BulkOperationDto;
import com.elberen.blazesv.entity.api.dto.smock.ServiceMockDto;
import com.elberen.blazesv.entity.api.dto.smock.ServiceMockMarDto;
import com.elberen.blazesv.entity.api.dto.smock.ServiceMockPatchDto;
import com.elberen.blazesv.entity.api.dto.smock.ServiceMockSettingsDto;
import com.elberen.blazesv.entity.api.dto.smock.ServiceMockUpdateDto;
import com.elberen.blazesv.entity.api.dto.taurus.TaurusValidationResult;
import com.elberen.blazesv.entity.api.dto.tracking.TrackingDto;
import com.fasterxml.jackson.core.type.TypeReference;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class ServiceMockRestService {

    /**
     * The {0,number,#} slot prints a long without grouping separators, so workspace 12345 becomes
     * /api/v1/workspaces/12345/service-mocks; a plain {0} would format it as 12,345 in an English
     * locale.
     */
    public static final String ALL_SERVICE_MOCKS_ROOT = "/api/v1/workspaces/{0,number,#}/service-mocks";
    public static final String SINGLE_SERVICE_MOCK_ROOT = "/api/v1/workspaces/{0,number,#}/service-mocks/{1,number,#}";
    public static final String SERVICE_MOCK_SETTINGS_ROOT = "/api/v1/workspaces/{0,number,#}/service-mocks/{1,number,#}/settings";
    /**
     * These query templates use plain {0} and {1} slots and are filled only with values already
     * passed through encodeQueryValue, so reserved characters arrive percent-encoded.
     */
    public static final String USERNAME_PASSWORD_QUERY_STRING = "?username={0}&password={1}";
    public static final String CREDENTIALS_QUERY_STRING = "?credentialsId={0}";
    public static final String DEPLOY_SERVICE_MOCK_ROOT = "/api/v1/workspaces/{0,number,#}/service-mocks/{1,number,#}/deploy";
    public static final String CONFIGURE_SERVICE_MOCK_ROOT = "/api/v1/workspaces/{0,number,#}/service-mocks/{1,number,#}/configure";
    /**
     * Joined to the configure URL with ? or &, depending on whether a credentials query string is
     * already present.
     */
    public static final String CONFIGURE_SERVICE_MOCK_REGENERATE_SUFFIX = "keepBlazeData=true";
    public static final String VALIDATE_DEPENDENCIES_SERVICE_MOCK_ROOT = "/api/v1/workspaces/{0,number,#}/service-mocks/validate";
    public static final String STOP_SERVICE_MOCK_ROOT = "/api/v1/workspaces/{0,number,#}/service-mocks/{1,number,#}/stop";
    public static final String SINGLE_SERVICE_MOCK_HEARTBEAT = "/api/v1/workspaces/{0,number,#}/service-mocks/{1,number,#}/heartbeat";
    public static final String BULK_DEPLOY_SERVICE_MOCK_ROOT = "/api/v1/workspaces/{0,number,#}/service-mocks/mar/deploy";

    /**
     * Performs every request; this class only builds URLs, bodies and response types for it.
     */
    private final RestApiClient client;

    public ServiceMockRestService(RestApiClient client) {
        this.client = client;
    }

    /**
     * The anonymous TypeReference subclass keeps the full generic type, so Jackson can deserialize
     * the list inside the Response wrapper.
     */
    public Response<List<? extends ServiceMockDto>> getAllServiceMocks(long workspaceId,
                                                                       Map<String, String> headers) {
        return client.get(
                MessageFormat.format(ALL_SERVICE_MOCKS_ROOT, workspaceId),
                new TypeReference<Response<List<? extends ServiceMockDto>>>() {
                }, headers
        );
    }

    /**
     * bridgeId is concatenated into the pattern before formatting, but the decimal text of a long
     * holds no quote or brace, so MessageFormat copies it unchanged. For example, bridge 7 in
     * workspace 3 gives /api/v1/workspaces/3/service-mocks?bridgeId=7, and the items are read as
     * ServiceMockMarDto.
     */
    public Response<List<ServiceMockMarDto>> getServiceMocksByBridge(long workspaceId, long bridgeId,
                                                                       Map<String, String> headers) {
        return client.get(
                MessageFormat.format(ALL_SERVICE_MOCKS_ROOT + "?bridgeId=" + bridgeId, workspaceId),
                new TypeReference<Response<List<ServiceMockMarDto>>>() {
                }, headers
        );
    }

    /**
     * encodeQueryValue turns a name such as my mock into my+mock before it is appended.
     */
    public Response<List<? extends ServiceMockDto>> getServiceMocksByName(long workspaceId,
                                                                          String name,
                                                                          Map<String, String> headers) {
        // the name is appended after formatting so quotes or braces in it are not read as pattern syntax
        return client.get(
                MessageFormat.format(ALL_SERVICE_MOCKS_ROOT, workspaceId) + "?name=" + encodeQueryValue(name),
                new TypeReference<Response<List<? extends ServiceMockDto>>>() {
                }, headers
        );
    }

    public Response<? extends ServiceMockDto> getServiceMock(long workspaceId,
                                                             long serviceMockId,
                                                             Map<String, String> headers) {
        return client.get(MessageFormat.format(SINGLE_SERVICE_MOCK_ROOT, workspaceId, serviceMockId),
                new TypeReference<Response<? extends ServiceMockDto>>() {
                }, headers);
    }

    /**
     * The diamond on the anonymous TypeReference is inferred from the return type, which gives
     * Response<ServiceMockSettingsDto>.
     */
    public Response<ServiceMockSettingsDto> getServiceMockSettings(long workspaceId,
                                                             long serviceMockId,
                                                             Map<String, String> headers) {
        return client.get(MessageFormat.format(SERVICE_MOCK_SETTINGS_ROOT, workspaceId, serviceMockId),
                new TypeReference<>() {
                }, headers);
    }


    /**
     * Sends the update DTO as a PATCH body to the path of the single mock and returns the mock
     * decoded from the reply.
     */
    public Response<? extends ServiceMockDto> updateServiceMock(long workspaceId,
                                                                long serviceMockId,
                                                                ServiceMockUpdateDto serviceMock,
                                                                Map<String, String> headers) {
        return client.patch(
                MessageFormat.format(SINGLE_SERVICE_MOCK_ROOT, workspaceId, serviceMockId),
                new TypeReference<Response<? extends ServiceMockDto>>() {
                },
                serviceMock, headers);
    }

    /**
     * PATCHes the heartbeat sub-path with the patch DTO; the reply carries only a Boolean.
     */
    public Response<Boolean> heartBeatServiceMock(long workspaceId,
                                                  long serviceMockId,
                                                  ServiceMockPatchDto patchDto,
                                                  Map<String, String> headers) {
        return client.patch(
                MessageFormat.format(SINGLE_SERVICE_MOCK_HEARTBEAT, workspaceId, serviceMockId),
                new TypeReference<Response<Boolean>>() {}, patchDto, headers);
    }

    /**
     * Issues a DELETE with no body and no response type, so the caller gets nothing back.
     */
    public void deleteServiceMock(long workspaceId,
                                 long serviceMockId,
                                 Map<String, String> headers) {
        client.delete(MessageFormat.format(SINGLE_SERVICE_MOCK_ROOT, workspaceId, serviceMockId), headers);
    }

    /**
     * The query string comes from createCredentialsQueryString. For example, credentials id abc
     * for mock 5 in workspace 3 gives
     * /api/v1/workspaces/3/service-mocks/5/deploy?credentialsId=abc, and the tracking record comes
     * back inside a StatusResponse.
     */
    @Nonnull
    public StatusResponse<TrackingDto> deployServiceMock(long workspaceId,
                                                         long serviceMockId,
                                                         String svCredentialsId,
                                                         String svUsername,
                                                         String svPassword,
                                                         Map<String, String> headers) {
        return client.get(MessageFormat.format(DEPLOY_SERVICE_MOCK_ROOT, workspaceId, serviceMockId) +
                        createCredentialsQueryString(svCredentialsId, svUsername, svPassword),
                new TypeReference<StatusResponse<TrackingDto>>() {
                }, headers);
    }

    /**
     * Builds the request the same way as deployServiceMock, but targets the stop sub-path.
     */
    @Nonnull
    public StatusResponse<TrackingDto> stopServiceMock(long workspaceId,
                                                       long serviceMockId,
                                                       String svCredentialsId,
                                                       String svUsername,
                                                       String svPassword,
                                                       Map<String, String> headers) {
        return client.get(MessageFormat.format(STOP_SERVICE_MOCK_ROOT,
                workspaceId, serviceMockId) + createCredentialsQueryString(svCredentialsId, svUsername, svPassword),
                new TypeReference<StatusResponse<TrackingDto>>() {
                }, headers);
    }

    @Nonnull
    public StatusResponse<TrackingDto> configureServiceMock(long workspaceId,
                                                            long serviceMockId,
                                                            String svCredentialsId,
                                                            String svUsername,
                                                            String svPassword,
                                                            Boolean keepBlazeData,
                                                            Map<String, String> headers) {
        // Credentials go on first, so the keepBlazeData flag can then be joined with & when a
        // query string already exists.
        String url = MessageFormat.format(CONFIGURE_SERVICE_MOCK_ROOT, workspaceId, serviceMockId);
        url += createCredentialsQueryString(svCredentialsId, svUsername, svPassword);
        // Boolean.TRUE.equals treats null the same as false. With credentials id abc the URL ends
        // in configure?credentialsId=abc&keepBlazeData=true; with no credentials at all it ends in
        // configure?keepBlazeData=true.
        if (Boolean.TRUE.equals(keepBlazeData)) {
            if (url.contains("?")) {
                url += "&" + CONFIGURE_SERVICE_MOCK_REGENERATE_SUFFIX;
            } else {
                url += "?" + CONFIGURE_SERVICE_MOCK_REGENERATE_SUFFIX;
            }
        }
        return client.get(url, new TypeReference<StatusResponse<TrackingDto>>() {
        }, headers);
    }

    /**
     * POSTs the dependencies string as the body to the validate path, which carries no mock id,
     * and reads back a validation result.
     */
    @Nonnull
    public StatusResponse<TaurusValidationResult> validateDependencies(long workspaceId, String dependencies, Map<String, String> headers) {
        return client.post(
                MessageFormat.format(VALIDATE_DEPENDENCIES_SERVICE_MOCK_ROOT, workspaceId),
                new TypeReference<StatusResponse<TaurusValidationResult>>() {
                }, dependencies, headers);
    }

    /**
     * Chooses between three query strings. A non-empty username or password wins and gives
     * ?username=..&password=.., ignoring any credentials id. Otherwise a non-empty credentials id
     * gives ?credentialsId=.., and when all three are null or empty the result is empty.
     * StringUtils.isAllEmpty counts null as empty, so the string first built from a null
     * credentials id is always replaced by one of the other two branches.
     */
    private static String createCredentialsQueryString(String svCredentialsId,
                                                       String svUsername, String svPassword) {
        String queryString = MessageFormat.format(CREDENTIALS_QUERY_STRING, encodeQueryValue(svCredentialsId));
        if (!StringUtils.isAllEmpty(svUsername, svPassword)) {
            // For example, username a b and password p&q give ?username=a+b&password=p%26q.
            queryString = MessageFormat.format(USERNAME_PASSWORD_QUERY_STRING,
                    encodeQueryValue(svUsername), encodeQueryValue(svPassword));
        } else if (StringUtils.isAllEmpty(svUsername, svPassword, svCredentialsId)) {
            queryString = "";
        }
        return queryString;
    }

    /**
     * Form-encodes the value as UTF-8, so a space becomes + and & becomes %26; a null value is
     * returned as null.
     */
    static String encodeQueryValue(String value) {
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * POSTs the bulk request to the mar/deploy path.
     */
    @Nonnull
    public StatusResponse<TrackingDto> bulkMarDeploy(Long workspaceId,
                                                     BulkOperationDto bulkOperationDto,
                                                     Map<String, String> headers) {
        return client.post(
                MessageFormat.format(BULK_DEPLOY_SERVICE_MOCK_ROOT, workspaceId),
                new TypeReference<StatusResponse<TrackingDto>>() {
                }, bulkOperationDto, headers);
    }

    /**
     * Uses the same path and body as bulkMarDeploy, but sends them as a PATCH.
     */
    @Nonnull
    public StatusResponse<TrackingDto> bulkMarDeployToAc(Long workspaceId,
                                                     BulkOperationDto bulkOperationDto,
                                                     Map<String, String> headers) {
        return client.patch(
                MessageFormat.format(BULK_DEPLOY_SERVICE_MOCK_ROOT, workspaceId),
                new TypeReference<StatusResponse<TrackingDto>>() {
                }, bulkOperationDto, headers);
    }

    /**
     * PATCHes the bulk request onto the collection root itself rather than a sub-path.
     */
    @Nonnull
    public StatusResponse<TrackingDto> bulkMockOperations(Long workspaceId,
                                                     BulkOperationDto bulkOperationDto,
                                                     Map<String, String> headers) {
        return client.patch(
                MessageFormat.format(ALL_SERVICE_MOCKS_ROOT, workspaceId),
                new TypeReference<StatusResponse<TrackingDto>>() {
                }, bulkOperationDto, headers);
    }

    /**
     * Hands the link and destination to the client's file download, passing null for the headers
     * argument.
     */
    public void downloadServiceMockDatasetFile(String link, String destinationPath) {
        client.downloadFile(link, destinationPath, null);
    }
}
