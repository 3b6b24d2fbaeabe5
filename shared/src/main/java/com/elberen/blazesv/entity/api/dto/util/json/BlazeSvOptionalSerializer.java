/*
 * Jackson serializer registered for raw Optional. It hands a present value back to the provider,
 * so that value's own serializer is chosen from its runtime type.
 */
package com.elberen.blazesv.entity.api.dto.util.json;

import java.io.IOException;
import java.util.Optional;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

/** Writes a present Optional as its value and an empty one as null. */
@SuppressWarnings("rawtypes")
public class BlazeSvOptionalSerializer extends JsonSerializer<Optional> {

    @Override
    public void serialize(Optional value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        if (value.isPresent()) {
            // For example, an Optional holding a list is written as a JSON array, and a nested
            // Optional comes back through this serializer.
            provider.defaultSerializeValue(value.get(), generator);
        } else {
            generator.writeNull();
        }
    }
}
