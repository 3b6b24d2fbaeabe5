/*
 * Checks cookie strings against the shared cookie pattern using find, so a match anywhere in the
 * text counts. A header value passes if at least one of its semicolon-separated parts has a name,
 * the text before the first "=", that matches. A list passes only if it is non-empty and every
 * header passes.
 */
package com.elberen.blazesv.util;

import com.elberen.blazesv.entity.api.dto.util.ValidationConstraints;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class RequestValidationUtils {
    public static boolean isValidCookie(String cookie) {
        if (cookie == null) {
            return false;
        }
        return ValidationConstraints.VALID_COOKIE_PATTERN.matcher(cookie).find();
    }

    public static boolean isValidCookieHeader(String cookieHeaderValue) {
        if (cookieHeaderValue == null) {
            return false;
        }
        String[] splitedCookies = cookieHeaderValue.split(";");
        final Predicate<String> cookieValidationPredicate = b -> {
            if (b == null)
                return false;
            // For "a=1; b=2" the names are "a" and " b", and the leading space stays in " b" when
            // the pattern is tested.
            String[] splitHeaderValues = b.split("=");
            // a part like "=" splits into an empty array
            return splitHeaderValues.length > 0 && splitHeaderValues[0] != null && ValidationConstraints.VALID_COOKIE_PATTERN.matcher(splitHeaderValues[0]).find();
        };
        return Arrays.stream(splitedCookies).anyMatch(cookieValidationPredicate);
    }

    public static boolean isValidCookieHeaders(List<String> cookieHeaderValues) {
        if (cookieHeaderValues == null || cookieHeaderValues.isEmpty()) {
            return false;
        }
        // A null entry fails isValidCookieHeader, so the whole list fails.
        return cookieHeaderValues.stream().allMatch(ch -> isValidCookieHeader(ch));
    }
}
