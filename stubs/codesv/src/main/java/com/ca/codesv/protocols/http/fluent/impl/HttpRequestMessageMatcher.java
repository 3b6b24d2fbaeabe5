/*
 * Stand-in for the CodeSV library's request matcher (CodeSV is not on Maven Central): the request
 * matchers (method, path, headers, query, cookies, credentials) and the body matchers.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
public class HttpRequestMessageMatcher {
    private final List<Matcher> matchers;
    private final List<Matcher> bodyMatchers;

    /** The third argument is not used by this stand-in. */
    public HttpRequestMessageMatcher(List<Matcher> matchers, List<Matcher> bodyMatchers, Object unused) {
        this.matchers = matchers;
        this.bodyMatchers = bodyMatchers;
    }

    /** One condition: what it looks at (method, path, header, query, cookie, credentials, body), the name, the operator and the value. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Matcher {
        private String target;
        private String name;
        private String operator;
        private String value;
        private Map<String, String> namespaces;
    }
}
