package com.elberen.blazesv.entity.api.dto.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public final class ValidationConstraints {

    /** A cookie name: one or more token characters (RFC 6265) and nothing else. */
    public static final Pattern VALID_COOKIE_PATTERN = Pattern.compile("^[!#$%&'*+\\-.^_`|~0-9A-Za-z]+$");

    public static final Charset ENCODE_CHARSET = StandardCharsets.UTF_8;

    private ValidationConstraints() {
    }
}
