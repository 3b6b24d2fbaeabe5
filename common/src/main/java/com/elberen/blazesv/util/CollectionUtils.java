/*
 * Builds new lists of new element objects: each matcher goes through its copy constructor and each
 * HTTP header is rebuilt from its name and value. The returned list and its elements are therefore
 * distinct objects from the source. A null list gives null, and an empty list gives an empty copy.
 */
package com.elberen.blazesv.util;

import com.elberen.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.ca.codesv.protocols.http.HttpHeader;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtils {
    public static List<MatcherDsl> getMatcherListCopy(List<MatcherDsl> toCopy) {
        if (toCopy == null) {
            return null;
        }

        List<MatcherDsl> copy = new ArrayList<>();
        for (MatcherDsl dslToCopy : toCopy) {
            copy.add(new MatcherDsl(dslToCopy));
        }

        return copy;
    }

    public static List<HttpHeader> getHttpHeaderListCopy(List<HttpHeader> toCopy) {
        if (toCopy == null) {
            return null;
        }

        List<HttpHeader> copy = new ArrayList<>();
        for (HttpHeader httpHeaderToCopy : toCopy) {
            copy.add(new HttpHeader(httpHeaderToCopy.getName(), httpHeaderToCopy.getValue()));
        }

        return copy;
    }
}
