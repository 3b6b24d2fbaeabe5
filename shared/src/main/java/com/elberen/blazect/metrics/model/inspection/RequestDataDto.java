package com.elberen.blazect.metrics.model.inspection;

import java.util.List;

import com.elberen.blazect.metrics.model.inspection.ui.InspectionViewArgument;

import lombok.Data;

/** One inspected transaction: the request as received and the details of the exchange (bodies are Base64). */
@Data
public class RequestDataDto {
    private Request request;
    private Details details;

    @Data
    public static class Request {
        private String operation;
        private String url;
        private List<InspectionViewArgument> arguments;
    }

    @Data
    public static class Details {
        private int statusCode;
        private List<InspectionViewArgument> requestHeaders;
        private String requestBody;
        private List<InspectionViewArgument> responseHeaders;
        private String responseBody;
    }
}
