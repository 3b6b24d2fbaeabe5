/*
 * Creates BlazeLogger instances that wrap the slf4j logger named after the given class.
 */
package com.elberen.blazect.logging;

import org.slf4j.LoggerFactory;

public final class BlazeLoggerFactory {

    private BlazeLoggerFactory() {
    }

    public static BlazeLogger getLogger(Class<?> clazz) {
        return new BlazeLogger(LoggerFactory.getLogger(clazz));
    }
}
