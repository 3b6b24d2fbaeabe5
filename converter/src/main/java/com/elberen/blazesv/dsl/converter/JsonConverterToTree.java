/*
 * Flattens a JSON sample body into SampleBodyTreeNode rows, one for each object field whose value
 * is not null, numbered from a running counter and linked to their parent by id. traverse parses
 * the text and starts processNode at the root with an empty parent name; processNode sends array
 * elements one by one, and objects whole, to appendNode, which recurses into processNode for every
 * field value. The counter and both lists belong to the instance and are never reset, so a second
 * traverse on the same object continues the numbering and returns a list that still holds the
 * earlier rows. A scalar root yields an empty list.
 */
package com.elberen.blazesv.dsl.converter;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.entity.api.dto.dsl.SampleBodyTreeNode;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JsonConverterToTree {

  private static SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(JsonConverterToTree.class);

  ObjectMapper mapper;
  List<SampleBodyTreeNode> finalList;
  List<SampleBodyTreeNode> originalList;

  /**
   * Running id counter; it is incremented before use, so the first row gets id 1.
   */
  int index = 0;

  public JsonConverterToTree() {
    mapper = new ObjectMapper();
    finalList = new LinkedList<>();
    originalList = new LinkedList<>();

  }

  /**
   * Parse failures are logged at debug level and rethrown as IllegalArgumentException; the
   * returned list is the instance's own finalList, not a copy.
   */
  public List<SampleBodyTreeNode> traverse(String jsonString) {
    JsonNode root = null;
    try {
      root = mapper.readTree(jsonString);
      processNode(root, "");
    } catch (JsonProcessingException e) {
      logger.debug("Failed to parse sample body json value or non json value");
      throw new IllegalArgumentException("Invalid sample JSON, failed to parse.");
    }
    return finalList;
  }

  public void processNode(JsonNode jsonNode, String parentName) {
    if (jsonNode.isArray()) {
      // if it is array, we don't process parent name, iterate over children nodes
      for (int idx = 0; idx < jsonNode.size(); idx++) {
        // Each array element is handled with its position as idx, while object fields get -1.
        // Scalar elements have no fields and add no rows, because arrays of scalars are kept whole
        // as leaf text by appendNode.
        appendNode(jsonNode.get(idx), parentName, idx);
      }
    } else if (jsonNode.isObject()) {
      // append itself as child and process its childs
      appendNode(jsonNode, parentName, -1);
    }
  }

  private void appendNode(JsonNode node, String parentName, int idx) {
    for (Iterator<Map.Entry<String, JsonNode>> iterator = node.fields(); iterator.hasNext(); ) {
      Map.Entry<String, JsonNode> jsonField = iterator.next();
      // This type goes only into the provisional row in originalList; the row in finalList gets
      // its type again from leafText further down.
      String nodeType = "".equals(parentName) ? "NODE" : "LEAF";
      // A null-valued field gets no row and does not advance the counter, though the recursion
      // below still runs and does nothing for a null node.
      if (!node.get(jsonField.getKey()).isNull()) {
        index++;

        SampleBodyTreeNode blazeTreeNode = new SampleBodyTreeNode(index, jsonField.getKey(), nodeType,
            parentName, "");

        originalList.add(blazeTreeNode);
        // originalList is scanned for a row whose name plus id equals parentName. Top-level fields
        // have parent "" and get 0; if "user" got id 3, its children carry parent name "user3" and
        // parent id 3.
        int parentId = getParentId(originalList, parentName);
        String leafText = null;
        // An array whose first element is a scalar is kept as its JSON text, so [1,2] gives
        // "[1,2]". A scalar value gives its asText form, so 5 gives "5". Objects, empty arrays and
        // arrays of containers give null and become NODE rows whose children follow through the
        // recursion.
        if (jsonField.getValue() != null
            && jsonField.getValue().get(0) != null
            && !jsonField.getValue().get(0).isContainerNode()) {
          leafText = jsonField.getValue().toString();
        } else if (jsonField.getValue() != null && jsonField.getValue().isValueNode() && !jsonField
            .getValue().isNull()) {
          leafText = jsonField.getValue().asText();
        }
        if (leafText!=null) {
          nodeType = "LEAF";
        } else
          nodeType = "NODE";

        SampleBodyTreeNode blazeTreeNodeFinal = new SampleBodyTreeNode(index, jsonField.getKey(),
            nodeType, parentName, leafText, parentId, idx);

        finalList.add(blazeTreeNodeFinal);
      }
      // we use name of itself concatenated with id as id for next node
      processNode(jsonField.getValue(), jsonField.getKey() + index);
    }

  }

  private int getParentId(List<SampleBodyTreeNode> sampleBodyTreeNodes, String parentNodeName) {
    for (SampleBodyTreeNode sampleBodyTreeNode : sampleBodyTreeNodes) {
      String nameId = sampleBodyTreeNode.getName() + sampleBodyTreeNode.getId();
      if (nameId.equals(parentNodeName)) {
        return sampleBodyTreeNode.getId();
      }
    }
    return 0;
  }
}
