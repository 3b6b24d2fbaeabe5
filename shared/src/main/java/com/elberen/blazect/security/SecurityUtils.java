/*
 * Answers security questions from application configuration. It reports whether a request hits an
 * API URL pattern, and whether authentication failures should redirect.
 */
package com.elberen.blazect.security;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import com.elberen.blazect.configurations.ApplicationConfiguration;

import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class SecurityUtils {
    private final ApplicationConfiguration configuration;
    private final boolean redirectOnAuthenticationFailure;

    /** True when the request path matches one of the configured API URL patterns. */
    public boolean isApiUrlRequest(HttpServletRequest request) {
        // Builds a new matcher for each pattern on every call; an empty pattern array gives false.
        return Arrays.stream(configuration.getApiUrls()).anyMatch(url -> new AntPathRequestMatcher(url).matches(request));
    }

    /**
     * Returns the flag fixed at construction.
     */
    public boolean redirectOnAuthenticationFailure() {
        return redirectOnAuthenticationFailure;
    }
}
