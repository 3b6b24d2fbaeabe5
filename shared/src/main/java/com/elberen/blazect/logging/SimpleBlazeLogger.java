/*
 * A BlazeLogger subtype that adds nothing beyond passing its logger up.
 */
package com.elberen.blazect.logging;

import org.slf4j.Logger;

public class SimpleBlazeLogger extends BlazeLogger {

    public SimpleBlazeLogger(Logger logger) {
        super(logger);
    }
}
