/*
 * Reads the current user's details and that user's blazevse list from the fixed /api/v1/user
 * endpoints, passing caller headers through the shared RestApiClient and decoding the JSON via
 * TypeReference.
 */
package com.elberen.blazesv.api.client.service;

import com.elberen.blazesv.api.client.RestApiClient;
import com.elberen.blazesv.api.client.model.Response;
import com.elberen.blazesv.entity.api.dto.smock.BlazeVseDto;
import com.elberen.blazesv.entity.api.dto.user.BlazeUserDetailsDto;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class UserDetailsRestService {
    public static final String USER_ROOT = "/api/v1/user";

    private final RestApiClient client;

    public UserDetailsRestService(RestApiClient client) {
        this.client = client;
    }

    @Nonnull
    public Response<BlazeUserDetailsDto> getUserInformation(Map<String, String> headers) {
        return client.get(USER_ROOT, new TypeReference<Response<BlazeUserDetailsDto>>() { }, headers);
    }



    public Response<List<BlazeVseDto>> getUserAllBlazeVses(Map<String, String> headers) {
        // Resolves to "/api/v1/user/blazevses"; no ids are formatted in because the path does not
        // name the user.
        String url = USER_ROOT + "/blazevses";
        return client.get(url, new TypeReference<Response<List<BlazeVseDto>>>() {
        }, headers);
    }

}
