package com.elberen.blazesv.dsl.converter;

import java.nio.file.Path;

/**
 * An interface to be used to do something with java.nio.file.Path.
 */
public interface FileChecker {
    /**
     * Returns true when the given path satisfies the implementation's check.
     */
    boolean check(Path p);
}
