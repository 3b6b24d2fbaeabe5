package com.elberen.blazesv.entity.api.dto.dsl;

import lombok.AllArgsConstructor;
import lombok.Data;

/** One node of a sample body tree: nodeType is "NODE" or "LEAF"; arrayIndex is -1 outside arrays, parentId 0 for the root. */
@Data
@AllArgsConstructor
public class SampleBodyTreeNode {
    private int id;
    private String name;
    private String nodeType;
    private String parentName;
    private String value;
    private int parentId;
    private int arrayIndex;

    public SampleBodyTreeNode(int id, String name, String nodeType, String parentName, String value) {
        this(id, name, nodeType, parentName, value, 0, -1);
    }
}
