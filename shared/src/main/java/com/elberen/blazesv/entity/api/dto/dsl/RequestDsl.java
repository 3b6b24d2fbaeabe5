/*
 * Describes the request side of a generic DSL transaction: method, host and path, a URL matcher,
 * credentials, and lists of header, cookie, query and body matchers. Lombok generates accessors,
 * equals and hashCode over all fields. The copy constructor makes a deep copy, so one copy can be
 * edited without touching the other.
 */
package com.elberen.blazesv.entity.api.dto.dsl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RequestDsl {
    private String method;
    private String host;
    private String path;
    private MatcherDsl url;
    /**
     * The fields start non-null and the lists start empty, so the add methods and the copy
     * constructor work on a new instance without null checks.
     */
    private Credentials credentials = new Credentials();
    private List<MatcherDsl> headers = new ArrayList<>();
    private List<MatcherDsl> cookies = new ArrayList<>();
    private List<MatcherDsl> queryParams = new ArrayList<>();
    private List<MatcherDsl> bodyMatchers = new ArrayList<>();

    /** Copies every field; the lists and their matchers are copied too, so the copy can be changed alone. */
    public RequestDsl(RequestDsl source) {
        this.method = source.method;
        this.host = source.host;
        this.path = source.path;
        // MatcherDsl's copy constructor also copies its namespaces list, so changes to the URL
        // matcher's namespaces stay in one copy.
        this.url = source.url == null ? null : new MatcherDsl(source.url);
        this.credentials = source.credentials == null ? null
                : new Credentials(source.credentials.getUsername(), source.credentials.getPassword());
        this.headers = copy(source.headers);
        this.cookies = copy(source.cookies);
        this.queryParams = copy(source.queryParams);
        this.bodyMatchers = copy(source.bodyMatchers);
    }

    public void addBodyMatcher(MatcherDsl matcher) {
        bodyMatchers.add(matcher);
    }

    public void addBodyMatchers(List<MatcherDsl> matchers) {
        // A null argument throws NullPointerException; a setter that left bodyMatchers null does
        // the same.
        bodyMatchers.addAll(matchers);
    }

    /**
     * Throws NullPointerException if a list was set to null, so the copy constructor needs all
     * four lists present. Each copy is a mutable ArrayList, so the add methods also work on
     * copies.
     */
    private static List<MatcherDsl> copy(List<MatcherDsl> matchers) {
        return matchers.stream().map(MatcherDsl::new).collect(Collectors.toCollection(ArrayList::new));
    }
}
