package com.tibco.devtools.common.eventgen;

import com.tibco.neo.model.types.VersionNumber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Abstraction of a changes file
 */
public abstract class ChangesFile {
    //
    // getPrevious
    //
    // gets the "PreviousVersion" value.
    //
    public VersionNumber getPrevious() {
        return previous;
    }

    //
    // parse
    //
    // parses a set of properties, throwing IllegalArgumentException on
    // data format errors.
    //
    public abstract void parse(Properties props) throws IllegalArgumentException;

    //
    // save
    //
    // saves this object to the given file
    //
    public abstract void save(File file) throws IOException;

    //
    // hasChanges
    //
    // returns true if this change file contains any changes.
    //
    public abstract boolean hasChanges();

    //
    // reset
    //
    // Called to reset the previous version to a specified value.
    //
    public void reset(VersionNumber newVersion) {
        previous = newVersion;
    }

    //
    // CONSTRUCTION
    //
    protected ChangesFile() {
    }

    protected ChangesFile(VersionNumber previous) {
        this.previous = previous;
    }

    // Parsing tools
    //
    // Initial parsing of a properties file, filling in fields and collecting property error reports
    //
    protected void parse(Properties props, List<String> errors) throws IllegalArgumentException {
        // Does not throw by itself; errors are collected for maybeThrowError. With the property
        // missing, the constructor is still tried with null, and any exception from it adds a
        // second error for the same property.
        String value;

        if ((value = props.getProperty(PREVIOUS_VERSION)) == null) {
            errors.add("missing " + PREVIOUS_VERSION + " property");
        }
        try {
            previous = new VersionNumber(value);
        } catch (Exception e) {
            errors.add("invalid " + PREVIOUS_VERSION + " property value \"" + value + '"');
        }
    }

    //
    // maybeThrowError
    //
    // Throw an IllegalArgumentException if there are any errors in the error list.
    //
    protected void maybeThrowError(List<String> errors) throws IllegalArgumentException {
        // Messages are joined with ", ". For example, ["a", "b"] throws "errors in changes file:
        // a, b". An empty list returns normally.
        if (errors.size() > 0) {
            StringBuffer sb = new StringBuffer();
            boolean first = true;

            for (String err : errors) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(err);
            }
            throw new IllegalArgumentException("errors in changes file: " + sb.toString());
        }
    }

    //
    // readNumericProperty
    //
    // Read a numeric property, with basic validation, and return its value.  If erroneous,
    // return zero and report the error.
    //
    protected int readNumericProperty(String propName, Properties props, List<String> errors) {
        int retn;
        String value;

        // An absent property yields 0 with no error. A negative, non-numeric or out-of-int-range
        // value such as "3000000000" also yields 0 but records an error.
        if ((value = props.getProperty(propName)) == null) {
            return 0;
        }

        try {
            if ((retn = Integer.parseInt(value)) < 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            errors.add("invalid " + propName + " property value \"" + value + '"');
            return 0;
        }
        return retn;
    }

    protected void savePreamble(BufferedWriter bw) throws IOException {
        bw.write("# Component changes tracking file");
        bw.newLine();
        bw.write("#");
        bw.newLine();
        bw.write("# THE FOLLOWING PROPERTY IS AUTOMATICALLY MAINTAINED.  DO NOT CHANGE IT");
        bw.newLine();
        // The "key: value" form is one that Properties.load reads back. A null version is written
        // as the text "null".
        bw.write(PREVIOUS_VERSION + ": " + previous);
        bw.newLine();
        bw.write("# THE PRECEDING PROPERTY IS AUTOMATICALLY MAINTAINED.  DO NOT CHANGE IT");
        bw.newLine();
        bw.write("#");
        bw.newLine();
    }

    private VersionNumber previous;

    //
    // Property value constants
    private static final String PREVIOUS_VERSION = "PreviousVersion";
}
