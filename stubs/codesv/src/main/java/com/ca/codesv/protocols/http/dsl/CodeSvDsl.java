/*
 * Stand-in for the CodeSV library's transaction document (CodeSV is not on Maven Central).
 * Written by Gson as a JSON object that carries "type":"CODESV".
 */
package com.ca.codesv.protocols.http.dsl;

import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;

import lombok.Getter;

@Getter
public class CodeSvDsl {
    private final String type = "CODESV";
    private final String protocol;
    private final String method;
    /** scheme://host[:port] of the virtualized service. */
    private final String url;
    private final HttpRequestMessageMatcher request;
    private final HttpResponseMessageImpl response;

    public CodeSvDsl(HttpRequestMessageMatcher request, HttpResponseMessageImpl response, String protocol,
                     String method, String url) {
        this.request = request;
        this.response = response;
        this.protocol = protocol;
        this.method = method;
        this.url = url;
    }
}
