package com.elberen.blazesv.api.client.utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Retries a call answered with 503 Service Unavailable up to retryCount times (without limit for -1,
 * never for 0), waiting retryIntervalMilliseconds between tries.
 */
public class BlazeSvRetryStrategy implements ServiceUnavailableRetryStrategy {

    private final int retryCount;
    private final int retryIntervalMilliseconds;

    public BlazeSvRetryStrategy(int retryCount, int retryIntervalMilliseconds) {
        this.retryCount = retryCount;
        this.retryIntervalMilliseconds = retryIntervalMilliseconds;
    }

    @Override
    public boolean retryRequest(HttpResponse response, int executionCount, HttpContext context) {
        return (retryCount == -1 || executionCount <= retryCount)
                && response.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE;
    }

    @Override
    public long getRetryInterval() {
        return retryIntervalMilliseconds;
    }
}
