package com.elberen.blazect.logging;

import org.slf4j.Logger;
import org.slf4j.ext.LoggerWrapper;

/** An slf4j Logger that hands every call on to the logger it wraps. */
public class BlazeLogger extends LoggerWrapper {

    public BlazeLogger(Logger logger) {
        super(logger, LoggerWrapper.class.getName());
    }
}
