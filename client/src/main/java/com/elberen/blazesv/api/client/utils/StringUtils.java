/*
 * Cleans tag sets by trimming each tag and replacing inner whitespace with '+', and builds an HTTP
 * Basic authorization header; both return null for null input.
 */
package com.elberen.blazesv.api.client.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.stream.Collectors;

public class StringUtils {
    public static Set<String> sanitizeTags(Set<String> tags) {
        if (tags == null) {
            return tags;
        }
        // Mutates the caller's set to drop a null element; the result is a new set.
        tags.remove(null);
        // Tag " a b " becomes "a+b"; tags equal after this collapse into one.
        return tags.stream()
                .map(t -> t.trim().replaceAll("\\s", "+"))
                .collect(Collectors.toSet());
    }

    public static String createAuthorizationHeader(String key, String secret) {
        if (key == null || secret == null) {
            return null;
        }
        // Key "k" and secret "s" encode "k:s" as UTF-8 Base64, giving "Basic azpz".
        return "Basic " + Base64.getEncoder().encodeToString((key+":"+secret).getBytes(StandardCharsets.UTF_8));
    }
}
