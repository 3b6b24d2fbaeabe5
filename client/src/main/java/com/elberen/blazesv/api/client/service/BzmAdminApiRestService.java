/*
 * Queries the admin accounts endpoint with two fixed filters, returning a LordaVoAccountsList.
 */
package com.elberen.blazesv.api.client.service;

import com.lordavo.api.v4.response.LordaVoAccountsList;
import com.elberen.blazesv.api.client.RestApiClient;
import com.fasterxml.jackson.core.type.TypeReference;

public class BzmAdminApiRestService {

    public static final String BZM_ADMIN_API_BASE = "/api/v4/admin/";
    /**
     * limit=9999 asks for all matching accounts in one page; no paging parameters are sent.
     */
    public static final String ACCOUNTS_PLA_ENABLED = BZM_ADMIN_API_BASE + "accounts?plaEnabled=true&limit=9999";

    public static final String ACCOUNTS_TELEMETRY_ENABLED = BZM_ADMIN_API_BASE + "accounts?calculateTelemetry=true&limit=9999";

    private final RestApiClient client;

    public BzmAdminApiRestService(RestApiClient client) {
        this.client = client;
    }

    public LordaVoAccountsList getPlaAccounts() {
        // No headers or credentials are passed per call.
        return client.get(ACCOUNTS_PLA_ENABLED, new TypeReference<LordaVoAccountsList>() {});
    }

    public LordaVoAccountsList getTelemetryEnabledAccounts() {
        return client.get(ACCOUNTS_TELEMETRY_ENABLED, new TypeReference<LordaVoAccountsList>() {});
    }
}
