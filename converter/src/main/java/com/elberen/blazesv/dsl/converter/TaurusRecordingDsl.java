package com.elberen.blazesv.dsl.converter;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.elberen.blazesv.entity.api.dto.dsl.HttpHeader;

import lombok.Data;

/**
 * One entry of a Taurus recording, a JSON array of recorded requests with their responses.
 */
@Data
public class TaurusRecordingDsl {
    private String label;
    private long timestamp;
    private String method;
    private String url;
    private int responseCode;
    private List<HttpHeader> reqHeaders;
    private List<HttpHeader> rspHeaders;
    private String requestBody;
    private String responseBody;

    public String getRequestBodyAsString() {
        return requestBody;
    }

    /** The response body as UTF-8 bytes; empty when the entry has none. */
    public byte[] getResponseBodyAsBytes() {
        return responseBody == null ? new byte[0] : responseBody.getBytes(StandardCharsets.UTF_8);
    }
}
