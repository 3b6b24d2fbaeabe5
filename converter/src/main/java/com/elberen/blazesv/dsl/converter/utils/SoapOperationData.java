/*
 * Holds the endpoint, request, response, faults, action and SOAP version of one operation and
 * turns them into a request matcher plus a canned response, joined by getGenericDsl. Lombok @Data
 * generates the accessors used here, such as getResponse.
 */
package com.elberen.blazesv.dsl.converter.utils;

import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.dsl.HttpHeader;
import com.elberen.blazesv.entity.api.dto.dsl.RequestDsl;
import com.elberen.blazesv.entity.api.dto.dsl.ResponseDsl;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Data;

@Data
public class SoapOperationData {

    private String serviceUrl;
    private String request;
    private String response;
    private List<String> faults;
    private String action;
    private boolean isSoap12;

    public SoapOperationData(String serviceUrl, boolean isSoap12) {
        this.serviceUrl = serviceUrl;
        this.isSoap12 = isSoap12;
    }

    public GenericDsl getGenericDsl() {
        return new GenericDsl(getRequestDsl(), getResponseDsl());
    }

    public RequestDsl getRequestDsl() {
        RequestDsl requestDsl = new RequestDsl();
        URI uri = DslUtils.createSafeUri(serviceUrl);
        requestDsl.setHost(serviceUrl);
        // When DslUtils.createSafeUri yields null the matcher path falls back to "/", while the
        // host always keeps the full serviceUrl.
        requestDsl.setPath(uri != null ? uri.getPath() : "/");
        requestDsl.setMethod("POST");
        requestDsl.setUrl(WsdlDslUtil.createSoapUrlMatcher(serviceUrl));
        // WsdlDslUtil derives the request headers from action and isSoap12, and each becomes a
        // header matcher appended to the headers the new RequestDsl already holds.
        WsdlDslUtil.getSoapHttpRequestHeaders(action, isSoap12)
                   .forEach((k, v) -> requestDsl.getHeaders().add(WsdlDslUtil.createSoapHeaderMatcher(k, v)));
        requestDsl.addBodyMatcher(WsdlDslUtil.createSoapBodyMatcher(request));
        return requestDsl;
    }

    public ResponseDsl getResponseDsl() {
        ResponseDsl responseDsl = new ResponseDsl();
        // The response is a 200 carrying the version's SOAP headers; response must be non-null,
        // since its UTF-8 bytes become the content.
        responseDsl.setStatus(200);
        WsdlDslUtil.getSoapHttpResponseHeaders(isSoap12)
                   .forEach((k, v) -> responseDsl.getHeaders().add(new HttpHeader(k, v)));
        responseDsl.setContent(getResponse().getBytes(StandardCharsets.UTF_8));
        return responseDsl;
    }
}
