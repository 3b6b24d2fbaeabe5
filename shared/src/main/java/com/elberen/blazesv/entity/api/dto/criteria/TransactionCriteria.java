package com.elberen.blazesv.entity.api.dto.criteria;

import lombok.Builder;
import lombok.Data;

/**
 * Which transactions to list: those of a service, or of one mock service, mock draft, template or
 * template draft, with paging (a limit of -1 means all).
 */
@Data
@Builder
public class TransactionCriteria {
    private Long workspaceId;
    private Long serviceId;
    private Long serviceMockId;
    private Long serviceMockDraftId;
    private Long templateId;
    private Long templateDraftId;
    private Integer limit;
    private Integer skip;

    public boolean isServiceMockFilter() {
        return serviceMockId != null;
    }

    public boolean isServiceMockDraftFilter() {
        return serviceMockDraftId != null;
    }

    public boolean isTemplateFilter() {
        return templateId != null;
    }

    public boolean isTemplateDraftFilter() {
        return templateDraftId != null;
    }

    /** serviceId, limit and skip as a query string ("?serviceId=1&limit=-1"), or "" when none is set. */
    public String toQueryString() {
        StringBuilder query = new StringBuilder();
        append(query, "serviceId", serviceId);
        append(query, "limit", limit);
        append(query, "skip", skip);
        return query.toString();
    }

    private static void append(StringBuilder query, String name, Object value) {
        if (value != null) {
            query.append(query.length() == 0 ? '?' : '&').append(name).append('=').append(value);
        }
    }
}
