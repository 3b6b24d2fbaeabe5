/*
 * Creates SimpleBlazeLogger instances that wrap the slf4j logger of the given class; the factory
 * holds no state.
 */
package com.elberen.blazect.logging;

import org.slf4j.LoggerFactory;

public final class SimpleBlazeLoggerFactory {

    private SimpleBlazeLoggerFactory() {
    }

    public static SimpleBlazeLogger getLogger(Class<?> clazz) {
        return new SimpleBlazeLogger(LoggerFactory.getLogger(clazz));
    }
}
