/*
 * Maps WireMock matcher names onto the generic DSL's names through a fixed, immutable table.
 */
package com.elberen.blazesv.entity.api.dto.dictionary;

import java.util.Map;

/** Translates WireMock matcher names into the generic DSL's matcher names. */
public final class MatcherDictionary {

    /**
     * Several WireMock names share one generic name, as equalTo and binaryEqualTo both give
     * "equals", so the table cannot be reversed to get back the WireMock name.
     */
    private static final Map<String, String> WIREMOCK_TO_GENERIC = Map.ofEntries(
            Map.entry("equalTo", "equals"),
            Map.entry("binaryEqualTo", "equals"),
            Map.entry("equalToIgnoreCase", "equals_insensitive"),
            Map.entry("contains", "contains"),
            Map.entry("matches", "matches"),
            Map.entry("doesNotMatch", "not_matches"),
            Map.entry("absent", "absent"),
            Map.entry("equalToXml", "equals_xml"),
            Map.entry("matchesXPath", "matches_xml"),
            Map.entry("equalToJson", "equals_json"),
            Map.entry("matchesJsonPath", "matches_json"),
            Map.entry("urlPathPattern", "matches_url"),
            Map.entry("urlPath", "equals_url"));

    private MatcherDictionary() {
    }

    /** Unknown names, "any" and "anything" among them, give "any". */
    public static String fromWiremockToGeneric(String wiremockName) {
        // The null check is needed because maps built by Map.ofEntries throw NullPointerException
        // on a null key. Example: "equalToIgnoreCase" gives "equals_insensitive", while "anything"
        // is absent from the table and falls to "any".
        return wiremockName == null ? "any" : WIREMOCK_TO_GENERIC.getOrDefault(wiremockName, "any");
    }
}
