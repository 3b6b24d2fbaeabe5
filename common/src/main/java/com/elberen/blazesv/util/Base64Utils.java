package com.elberen.blazesv.util;

import com.elberen.blazect.logging.BlazeLoggerFactory;
import com.elberen.blazesv.entity.api.dto.util.ValidationConstraints;

import java.util.Base64;

import org.slf4j.Logger;

public class Base64Utils {
    private static final Logger logger = BlazeLoggerFactory.getLogger(Base64Utils.class);

    /**
     * Encodes the given String with the basic base64 encoder, without padding.
     *
     * @param s the input String.
     * @return base64 String.
     */
    public static String encode(String s) {
        // Null passes through as null rather than throwing. Without padding, "a" encodes to "YQ"
        // instead of "YQ=="; decoders must accept unpadded input.
        if (s == null) {
            return null;
        }
        final byte[] inputBytes = s.getBytes(ValidationConstraints.ENCODE_CHARSET);
        return Base64.getEncoder().withoutPadding().encodeToString(inputBytes);
    }
}
