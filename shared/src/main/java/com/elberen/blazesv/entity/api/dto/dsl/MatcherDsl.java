package com.elberen.blazesv.entity.api.dto.dsl;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One condition of a request: what it looks at (key), how it matches (matcherName) and the expected value. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MatcherDsl {
    private String key;
    private String matcherName;
    private String matchingValue;
    private List<XpathMatcherNamespace> namespaces;

    public MatcherDsl(String key, String matcherName, String matchingValue) {
        this(key, matcherName, matchingValue, null);
    }

    public MatcherDsl(MatcherDsl source) {
        this(source.key, source.matcherName, source.matchingValue,
                source.namespaces == null ? null : new ArrayList<>(source.namespaces));
    }
}
