package com.tibco.devtools.common.tasks;

import com.tibco.devtools.common.LogWrapper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * The base of the Ant tasks that run a command. The task is the command's LogWrapper: it writes
 * what the command-line logger prints, through the task's log. ERROR, WARNING and INFO go to
 * Ant's error, warning and info levels, ALWAYS to the warning level, so that it shows even with
 * -quiet.
 */
public abstract class GenericTask extends Task implements LogWrapper {

    /**
     * Returns the files and folders named by the nested specs, in order, or null when there are
     * no specs, which lets the command take its default.
     */
    protected List<File> processBundleSpec(List<BundleSpec> specs) {
        if (specs.isEmpty())
            return null;
        List<File> files = new ArrayList<File>();
        for (BundleSpec spec : specs) {
            for (String name : spec.list()) {
                files.add(new File(name));
            }
        }
        return files;
    }

    /**
     * Only buffers the text; nothing is logged until a log call flushes the buffer.
     */
    public void add(Object o) {
        pw.println(indentation + o.toString());
    }

    /**
     * Appends o if given, then logs the whole buffer at once with the level prefix placed after
     * the leading spaces, and empties the buffer.
     */
    public void log(int level, Object o) {
        if (o != null) {
            add(o);
        }
        String levelStr;
        int antLevel;
        if (level == INFO) {
            levelStr = "INFO: ";
            antLevel = Project.MSG_INFO;
        } else if (level == WARNING) {
            levelStr = "WARNING: ";
            antLevel = Project.MSG_WARN;
        } else if (level == ERROR) {
            levelStr = "ERROR: ";
            antLevel = Project.MSG_ERR;
        } else if (level == ALWAYS) {
            levelStr = "";
            antLevel = Project.MSG_WARN;
        } else
            throw new IllegalArgumentException("invalid log wrapper logging level " + level);
        String entryWithIndentation = sw.toString();
        sw.getBuffer().setLength(0);
        int idx;
        // The level prefix goes after the leading indentation
        for (idx = 0 ; idx < entryWithIndentation.length() && entryWithIndentation.charAt(idx) == ' ' ; idx++) {}
        String entry = entryWithIndentation.substring(0, idx) + levelStr + entryWithIndentation.substring(idx);
        // Ant ends each message with a line break of its own.
        log(entry.endsWith(LINE_SEPARATOR) ? entry.substring(0, entry.length() - LINE_SEPARATOR.length()) : entry,
            antLevel);
    }

    public void log(Object o) {
        log(ALWAYS, o);
    }

    public void log(int level) {
        log(level, null);
    }

    public void log() {
        log(ALWAYS);
    }

    public void pushIndent() {
        // Each level adds four spaces, matching the four that popIndent removes.
        indentation += "    ";
    }

    public void popIndent() {
        // Indentation never goes below empty, so extra pops are harmless.
        if (indentation.length() >= 4)
            indentation = indentation.substring(4);
    }

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private String indentation = "";
    private StringWriter sw = new StringWriter();
    private PrintWriter pw = new PrintWriter(sw);
}
