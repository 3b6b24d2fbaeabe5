/*
 * Jackson module that registers BlazeSvOptionalSerializer for java.util.Optional values once it is
 * added to an ObjectMapper.
 */
package com.elberen.blazesv.api.client.utils;

import com.elberen.blazesv.entity.api.dto.util.json.BlazeSvOptionalSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.Optional;

public class BlazeSvApiClientSerializationModule extends SimpleModule {

    public BlazeSvApiClientSerializationModule() {
        addSerializer(Optional.class, new BlazeSvOptionalSerializer());
    }

}
