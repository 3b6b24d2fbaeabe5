/*
 * Holds one Jackson ObjectMapper that ignores unknown JSON properties instead of failing. Every
 * caller gets this same instance, so changing its configuration changes it for all of them.
 */
package com.elberen.blazect.utils.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }
}
