/*
 * Wraps the transaction endpoints of the REST API as typed calls on a shared RestApiClient. Each
 * method fills workspace and resource ids into a MessageFormat path template and may add query
 * parameters. It then passes the URL and a Jackson TypeReference to the client's get, post, put,
 * postFile or delete, so the JSON reply comes back as a Response of DTOs. Listing goes through
 * getTransactions, which picks one parent resource from the criteria or falls back to the
 * workspace-wide list; both getAllTransactionsFromService variants only build criteria and
 * delegate there.
 */
package com.elberen.blazesv.api.client.service;

import com.elberen.blazesv.api.client.RestApiClient;
import com.elberen.blazesv.api.client.exception.BlazeSvApiClientException;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.api.client.utils.StringUtils;
import com.elberen.blazesv.entity.api.dto.TransactionDto;
import com.elberen.blazesv.entity.api.dto.TransactionsListDto;
import com.elberen.blazesv.entity.api.dto.criteria.TransactionCriteria;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransactionRestService {
    /**
     * The {n,number,#} format writes ids as plain digits with no grouping separators, so workspace
     * 12345 becomes "12345" rather than "12,345", which would break the path.
     */
    public static final String ALL_TRANSACTIONS_ROOT = "/api/v1/workspaces/{0,number,#}/transactions";
    public static final String SINGLE_TRANSACTION_ROOT = "/api/v1/workspaces/{0,number,#}/transactions/{1,number,#}";
    public static final String SERVICE_MOCK_TRANSACTIONS_ROOT = "/api/v1/workspaces/{0,number,#}/service-mocks/{1,number,#}/transactions/";
    public static final String SERVICE_MOCK_DRAFTS_TRANSACTIONS_ROOT = "/api/v1/workspaces/{0,number,#}/service-mock-drafts/{1,number,#}/transactions";
    public static final String SERVICE_MOCK_TEMPLATES_TRANSACTIONS_ROOT = "/api/v1/workspaces/{0,number,#}/service-mock-templates/{1,number,#}/transactions";
    public static final String SERVICE_MOCK_TEMPLATE_DRAFTS_TRANSACTIONS_ROOT = "/api/v1/workspaces/{0,number,#}/service-mock-template-drafts/{1,number,#}/transactions";
    public static final String GET_TRANSACTIONS_FROM_SERVICE_BY_NAMES = "/api/v1/workspaces/{0,number,#}/transactions/by-name?serviceId={1,number,#}";

    private final RestApiClient client;

    public TransactionRestService(RestApiClient client) {
        this.client = client;
    }

    /**
     * The list of names is posted as the request body with serviceId in the query string; unlike
     * most calls here, no extra headers are sent.
     */
    public Response<List<TransactionDto>> getTransactionsFromServiceByNames(long workspaceId, long serviceId, List<String> transactions) {
        String url = MessageFormat.format(GET_TRANSACTIONS_FROM_SERVICE_BY_NAMES, workspaceId,  serviceId);
        return client.post(url, new TypeReference<Response<List<TransactionDto>>>() { }, transactions);
    }

    /**
     * Builds criteria for one service with limit -1 and no skip, then forwards the caller's
     * headers to getTransactions.
     */
    public Response<List<TransactionDto>> getAllTransactionsFromService(long workspaceId, long serviceId, Map<String, String> headers) {
        TransactionCriteria criteria = TransactionCriteria.builder()
                .serviceId(serviceId)
                .limit(-1)
                .workspaceId(workspaceId)
                .build();

       return getTransactions(criteria, headers);
    }

    /**
     * Same lookup with caller-supplied paging and no extra headers.
     */
    public Response<List<TransactionDto>> getAllTransactionsFromServiceByLimit(long workspaceId, long serviceId, int limit, int skip) {
        TransactionCriteria criteria = TransactionCriteria.builder()
                .serviceId(serviceId)
                .limit(limit)
                .skip(skip)
                .workspaceId(workspaceId)
                .build();
        return getTransactions(criteria, null);
    }

    /**
     * Throws before any request when two or more of the four filter flags are set. Otherwise the
     * first non-null parent id, in the order mock, mock draft, template, template draft, chooses
     * the path, and the criteria's query string is appended.
     */
    public Response<List<TransactionDto>> getTransactions(TransactionCriteria criteria, Map<String, String> headers) {
        List<Boolean> criteriaFilterFlags = Lists.newArrayList(
                criteria.isServiceMockFilter(),
                criteria.isServiceMockDraftFilter(),
                criteria.isTemplateFilter(),
                criteria.isTemplateDraftFilter()
        );

        // Example: flags true, false, true, false count to 2 and throw; a single true or all false
        // pass.
        if (criteriaFilterFlags.stream().filter(Boolean.TRUE::equals).count() > 1) {
            throw new BlazeSvApiClientException("Transactions cannot be filtered by Mock Service, Mock Service Template or their Drafts at the same time.");
        }

        // The order of these checks sets precedence: criteria carrying both a service mock id and
        // a template id would request only the service mock path.
        if (criteria.getServiceMockId() != null) {
            return client.get(
                    MessageFormat.format(SERVICE_MOCK_TRANSACTIONS_ROOT + criteria.toQueryString(), criteria.getWorkspaceId(), criteria.getServiceMockId()),
                    new TypeReference<Response<List<TransactionDto>>>() { },
                    headers
            );
        }

        if (criteria.getServiceMockDraftId() != null) {
            return client.get(
                    MessageFormat.format(SERVICE_MOCK_DRAFTS_TRANSACTIONS_ROOT + criteria.toQueryString(), criteria.getWorkspaceId(), criteria.getServiceMockDraftId()),
                    new TypeReference<Response<List<TransactionDto>>>() { },
                    headers
            );
        }

        if (criteria.getTemplateId() != null) {
            return client.get(
                    MessageFormat.format(SERVICE_MOCK_TEMPLATES_TRANSACTIONS_ROOT + criteria.toQueryString(), criteria.getWorkspaceId(), criteria.getTemplateId()),
                    new TypeReference<Response<List<TransactionDto>>>() { },
                    headers
            );
        }

        if (criteria.getTemplateDraftId() != null) {
            return client.get(
                    MessageFormat.format(SERVICE_MOCK_TEMPLATE_DRAFTS_TRANSACTIONS_ROOT + criteria.toQueryString(), criteria.getWorkspaceId(), criteria.getTemplateDraftId()),
                    new TypeReference<Response<List<TransactionDto>>>() { },
                    headers
            );
        }

        // With no parent id set, this lists at workspace level, narrowed only by whatever
        // criteria.toQueryString() produces.
        return client.get(
                MessageFormat.format(ALL_TRANSACTIONS_ROOT + criteria.toQueryString(), criteria.getWorkspaceId()),
                new TypeReference<Response<List<TransactionDto>>>() { },
                headers
        );
    }

    public Response<TransactionDto> getTransaction(long workspaceId, long transactionId, Map<String, String> headers) {
        return client.get(
                MessageFormat.format(SINGLE_TRANSACTION_ROOT, workspaceId, transactionId),
                new TypeReference<Response<TransactionDto>>() { },
                headers
        );
    }

    public Response<List<TransactionDto>> createTransactions(long workspaceId, long serviceId, TransactionsListDto transactions, Set<String> tags, Map<String, String> headers) {
        // For workspace 5 and service 9 the URL starts as
        // "/api/v1/workspaces/5/transactions?serviceId=9". Tags are added as one comma-joined
        // parameter after sanitizeTags, and a null tag set omits the tags parameter entirely.
        StringBuilder url = new StringBuilder(MessageFormat.format(ALL_TRANSACTIONS_ROOT, workspaceId));

        url.append("?serviceId=")
                .append(serviceId);

        if (tags != null) {
            url.append("&tags=")
                    .append(String.join(",", StringUtils.sanitizeTags(tags)));
        }

        return client.post(
                url.toString(),
                new TypeReference<Response<List<TransactionDto>>>() { },
                transactions,
                headers
        );
    }

    /**
     * Uses the same path as getTransaction and deleteTransaction, with the DTO as the request
     * body.
     */
    public Response<TransactionDto> updateTransaction(long workspaceId, long transactionId, TransactionDto transaction, Map<String, String> headers) {
        return client.put(
                MessageFormat.format(SINGLE_TRANSACTION_ROOT, workspaceId, transactionId),
                new TypeReference<Response<TransactionDto>>() { },
                transaction,
                headers
        );
    }

    public void deleteTransaction(long workspaceId, long transactionId, Map<String, String> headers) {
        client.delete(
                MessageFormat.format(SINGLE_TRANSACTION_ROOT, workspaceId, transactionId),
                headers
        );
    }

    public Response<List<TransactionDto>> createTransactionsFromFile(long workspaceId, long serviceId, File sourceFile, Set<String> tags, Map<String, String> headers) {
        // The null check runs before the URL is built, so a missing file fails locally with
        // BlazeSvApiClientException instead of reaching postFile.
        if (sourceFile == null) {
            throw new BlazeSvApiClientException("File cannot be null.");
        }

        // Builds the same query string as createTransactions; only the upload differs, sending the
        // file through postFile instead of a serialized DTO body.
        StringBuilder url = new StringBuilder(MessageFormat.format(ALL_TRANSACTIONS_ROOT, workspaceId));

        url.append("?serviceId=")
                .append(serviceId);

        if (tags != null) {
            url.append("&tags=")
                    .append(String.join(",", StringUtils.sanitizeTags(tags)));
        }

        return client.postFile(
                url.toString(),
                new TypeReference<Response<List<TransactionDto>>>() { },
                sourceFile,
                headers
        );
    }
}
