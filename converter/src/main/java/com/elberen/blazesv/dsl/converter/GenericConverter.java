/*
 * Converts between GenericDsl objects and their JSON strings using the inherited Jackson MAPPER,
 * and recognises input that is already in generic form. The constructor gives the parent one
 * function per direction, with the parsing function bound to a ConversionTarget. DslConverter adds
 * an instance to both of its weight-ordered converter sets.
 */
package com.elberen.blazesv.dsl.converter;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.dsl.converter.exception.DslContentException;
import com.elberen.blazesv.dsl.converter.utils.DslUtils;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.enums.DslType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GenericConverter extends Converter<List<GenericDsl>, List<String>> {

    private static final SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(GenericConverter.class);

    /**
     * The target is captured once here, so every later parse made through this instance applies
     * the same public-cloud rewrite.
     */
    public GenericConverter(DslConverter.ConversionTarget forPrivateCloud) {
        super(GenericConverter::toGenericJsonStrings,
                nativeDsl -> fromGenericJsonStrings(nativeDsl, forPrivateCloud));
    }

    protected static List<GenericDsl> fromGenericJsonStrings(List<String> genericJsonStrings,
                                                             DslConverter.ConversionTarget conversionTarget) {
        if (genericJsonStrings == null) {
            throw new DslContentException("Generic dsl json cant be null.");
        }
        List<GenericDsl> genericDsls = new ArrayList<>();
        try {
            for (String genericJson : genericJsonStrings) {
                GenericDsl genericDsl = MAPPER.readValue(genericJson, GenericDsl.class);
                // With PUBLIC_CLOUD, each parsed request gets a host and path derived from its URL
                // matcher; with PRIVATE_CLOUD, the request is kept as parsed.
                if(conversionTarget == DslConverter.ConversionTarget.PUBLIC_CLOUD) {
                    DslUtils.createHostAndPathFromUrlMatcher(genericDsl.getRequestDsl());
                }
                genericDsls.add(genericDsl);
            }
            return genericDsls;
        } catch (IOException e) {
            throw new DslContentException("Generic dsl string is not a valid json.");
        }
    }

    protected static List<String> toGenericJsonStrings(List<GenericDsl> genericDsls) {
        if (genericDsls == null) {
            throw new DslContentException("Generic dsl list cant be null.");
        }
        List<String> dslStrings = new ArrayList<>();
        for (GenericDsl genericDsl : genericDsls) {
            try {
                dslStrings.add(MAPPER.writeValueAsString(genericDsl));
            } catch (Exception e) {
                throw new DslContentException("Invalid generic dsl.");
            }
        }
        return dslStrings;
    }

    /**
     * Checking if input string is applicable to parser Generic dsl format.
     *
     * @param dsl Dsl source.
     * @return true if can be parsed, false otherwise.
     */
    @Override
    public boolean accepts(String dsl) {
        try {
            JsonNode je = MAPPER.readValue(dsl, JsonNode.class);
            if (je == null) {
                return false;
            }

            // A JSON array or scalar makes this cast throw ClassCastException, which the catch
            // below turns into false.
            ObjectNode objectNode = (ObjectNode) je;
            // Only the presence of the keys is checked, so an explicit JSON null still counts,
            // because get returns a NullNode rather than null.
            if (objectNode.get("requestDsl") == null || objectNode.get("responseDsl") == null) {
                return false;
            }

            return true;
        } catch (Exception e) {
            logger.debug("Not applicable for Generic parser, skipping: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public DslType getType() {
        return DslType.GENERIC_DSL;
    }

    @Override
    public int getWeight() {
        // This value sets the position of this converter in DslConverter's weight-sorted sets.
        return 6;
    }
}
