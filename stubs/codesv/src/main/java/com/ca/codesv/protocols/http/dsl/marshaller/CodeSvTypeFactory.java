/*
 * Stand-in for the CodeSV library's Gson type factory (CodeSV is not on Maven Central): writes a
 * Charset as its name and a byte[] as Base64 text, and reads them back.
 */
package com.ca.codesv.protocols.http.dsl.marshaller;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.function.Function;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class CodeSvTypeFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (Charset.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new TextAdapter<>(Charset::name, Charset::forName);
        }
        if (type.getRawType() == byte[].class) {
            return (TypeAdapter<T>) new TextAdapter<byte[]>(Base64.getEncoder()::encodeToString, Base64.getDecoder()::decode);
        }
        return null;
    }

    private static final class TextAdapter<V> extends TypeAdapter<V> {
        private final Function<V, String> writer;
        private final Function<String, V> reader;

        private TextAdapter(Function<V, String> writer, Function<String, V> reader) {
            this.writer = writer;
            this.reader = reader;
        }

        @Override
        public void write(JsonWriter out, V value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(writer.apply(value));
            }
        }

        @Override
        public V read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return reader.apply(in.nextString());
        }
    }
}
