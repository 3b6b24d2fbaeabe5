/*
 * Unchecked exception for request/response pair parse failures; it carries only a message.
 */
package com.elberen.blazesv.dsl.converter.exception;

public class RrPairParseException extends RuntimeException {

    public RrPairParseException(String message) {
        super(message);
    }

}
