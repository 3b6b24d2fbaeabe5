/*
 * Route planner that connects directly to hosts whose name matches the nonProxyHosts pattern and
 * sends all other requests through the configured proxy.
 */
package com.elberen.blazesv.api.client.utils;

import com.elberen.blazesv.api.client.config.ProxyConfig;

import java.util.regex.Pattern;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.protocol.HttpContext;

public class BlazeSvProxyRoutePlanner extends DefaultProxyRoutePlanner {
    private final String nonProxyHosts;
    private final Pattern nonProxyHostPattern;

    public BlazeSvProxyRoutePlanner(HttpHost proxy, String nonProxyHosts) {
        super(proxy);
        this.nonProxyHosts = nonProxyHosts;

        // Compiled once per planner and case-insensitive, so "Host1" and "host1" are treated
        // alike.
        this.nonProxyHostPattern = Pattern.compile(ProxyConfig.buildNonProxyHostsRegexPattern(nonProxyHosts), Pattern.CASE_INSENSITIVE);
    }

    @Override
    public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context) throws HttpException {
        // The bypass check is skipped when nonProxyHosts, the host or its name is null. matches()
        // requires the whole hostname to fit the pattern, not just a part of it.
        if (nonProxyHosts != null && host != null && host.getHostName() != null) {
            if (nonProxyHostPattern.matcher(host.getHostName()).matches()) {
                return new HttpRoute(host);
            }
        }

        return super.determineRoute(host, request, context);
    }
}
