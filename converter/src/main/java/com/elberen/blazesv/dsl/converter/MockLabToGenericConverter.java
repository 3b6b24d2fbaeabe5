/*
 * Recognizes MockLab recording exports, JSON objects with a "mappings" key, and parses them with
 * the inherited WireMock parsing in fromWiremockDsl, with verbose off. The function that maps
 * GenericDsl back to MockLab form always returns null.
 */
package com.elberen.blazesv.dsl.converter;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.entity.api.dto.enums.DslType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class MockLabToGenericConverter extends WiremockToGenericConverter {
  private static SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(MockLabToGenericConverter.class);

  public MockLabToGenericConverter() {
    super(
        (genericDsl -> null),
        (nativeDsl -> fromWiremockDsl(nativeDsl, false))
    );
  }

  /**
   * Arrays, scalars, empty objects and objects without a "mappings" key are rejected; a parse
   * error is logged at debug level and also returns false.
   */
  @Override
  public boolean accepts(String dsl) {
    try {
      final JsonNode je = MAPPER.readValue(dsl, JsonNode.class);
      if (je == null) {
        return false;
      }
      if (!je.isObject()) {
        return false;
      }
      final ObjectNode arrayObject = (ObjectNode) je;
      if (arrayObject.size() == 0) {
        return false;
      }
      if (arrayObject.get("mappings") == null) {
        return false;
      }
    } catch (Exception e) {
      logger.debug("Not applicable for MockLab recording parser, skipping: {}", e.getMessage());
      return false;
    }
    return true;
  }

  @Override
  public DslType getType() {
    return DslType.MOCKLAB_DSL;
  }

  @Override
  public int getWeight() {
    return 7;
  }
}
