package com.tibco.devtools.common.eventgen;

import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.iterator.BasicIterator;

import java.io.File;

/**
 * Abstract class representing a common implementation for dispatching events to the
 * various concrete processor classes
 */
public abstract class EventProcessor {
    /**
     * Sets the log wrapper for various processing logging
     *
     * @param logger - the event processor's log wrapper
     */
    public void setLogger(LogWrapper logger) {
        this.logger = logger;
    }

    /**
     * Gets the log wrapper
     *
     * @return the log wrapper
     */
    public LogWrapper getLogger() {
        return this.logger;
    }

    /**
     * Drives the event processor to complete processing the iterated trees.
     *
     * @param iterator - the project iterator for the events
     */
    public void process(BasicIterator iterator) {
        // Files are processed one at a time in the iterator's order.
        while (iterator.hasNext()) {
            process(iterator.nextFile());
        }
    }

    /**
     * Processes an individual file system entry
     *
     * @param file - a file system entry
     */

    public abstract void process(File file);

    protected EventProcessor(LogWrapper logger) {
        this.logger = logger;
    }

    //
    // canonicalizePath
    //
    // Transforms path separators in supplied path to forward slashes.  The java library routines
    // generally understand the forward slash on all platforms.  This is intended to increase portability.
    //
    // The supplied parameter is expected to be an absolute file path or URL (on Windows, may be an absolute URI - will work on POSIX)
    //
    protected static String canonicalizePath(String original) {
        // Only backslashes are replaced. ".." segments, case and trailing slashes are left as they
        // are.
        return original.replace('\\', '/');
    }

    //
    // makeRelative
    //
    // Returns an absolute file path or URL relative to a given parent location.  Must be canonical form (see canonicalizePath).
    //
    // basePath is the base reference location (project/workspace root), path is a component of basePath.
    //
    // If successful, returns the path relative to basePath, otherwise returns path.
    //
    protected static String makeRelative(String basePath, String path) {
        // basePath must be non-empty. With base "/ws" or "/ws/", the path "/ws/p/a" gives "p/a",
        // and the base itself gives "". The prefix test is plain text, not path segments.
        int baseLen;

        if (path.equals(basePath)) {
            return "";
        }
        if (!path.startsWith(basePath)) {
            return path;
        }
        baseLen = basePath.length();
        if (basePath.charAt(baseLen - 1) == '/') {
            return path.substring(baseLen);
        } else {
            return path.substring(baseLen + 1);
        }
    }

    // Private Implementation
    private LogWrapper logger;

}
