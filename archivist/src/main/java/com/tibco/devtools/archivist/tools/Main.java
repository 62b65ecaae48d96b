/*
 * Command-line entry point: the first argument names a command class looked up in the sibling
 * "command" package, which is then configured with the remaining arguments and executed. With no
 * arguments it runs "help". Any Throwable is printed and the process exits with -1; success exits
 * with 0. Output goes through SimpleLogger, which buffers text added with add and prints it on the
 * next log call.
 */
package com.tibco.devtools.archivist.tools;

import com.tibco.devtools.common.Arguments;
import com.tibco.devtools.common.Command;
import com.tibco.devtools.common.LogWrapper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Main
{
    public static void main(String[] argsStr) {
        try {
            if (argsStr.length == 0) {
                argsStr = new String[] { "help" };
            }
            Arguments args = new Arguments(argsStr);
            // pop takes the command name, so configure sees only the arguments after it.
            Command c = Command.createCommand(Main.class.getPackage().getName() + ".command", args.pop(), new SimpleLogger());
            c.configure(args);
            c.execute();
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(-1);
        }
    }

    private static class SimpleLogger implements LogWrapper
    {
        public SimpleLogger()
        {
        }

        public void add(Object o)
        {
            // Only buffers the line; nothing reaches standard output until a log call.
            pw.println(indentation + o.toString());
        }

        public void log(int level, Object o)
        {
            if (o != null) {
                add(o);
            }
            String levelStr;
            if (level == LogWrapper.INFO)
                levelStr = "INFO: ";
            else if (level == LogWrapper.WARNING)
                levelStr = "WARNING: ";
            else if (level == LogWrapper.ERROR)
                levelStr = "ERROR: ";
            else if (level == LogWrapper.ALWAYS)
                levelStr = "";
            else
                throw new IllegalArgumentException("invalid log wrapper logging level " + level);
            // Buffered text is taken and cleared; an unknown level has already thrown, leaving the
            // buffer intact.
            String entryWithIndentation = sw.toString();
            sw.getBuffer().setLength(0);
            int idx;
            // The level prefix goes after the leading indentation
            for (idx = 0 ; idx < entryWithIndentation.length() && entryWithIndentation.charAt(idx) == ' ' ; idx++) {}
            System.out.print(entryWithIndentation.substring(0, idx));
            System.out.print(levelStr);
            System.out.print(entryWithIndentation.substring(idx));
        }

        public void log(Object o)
        {
            log(LogWrapper.ALWAYS, o);
        }

        public void log(int level)
        {
            log(level, null);
        }

        public void log()
        {
            log(LogWrapper.ALWAYS);
        }

        public void pushIndent()
        {
            indentation += "    ";
        }

        public void popIndent()
        {
            // Each level is four spaces; popping at zero indentation does nothing.
            if (indentation.length() >= 4)
                indentation = indentation.substring(4);
        }

        private String indentation = "";
        /**
         * Holds text from add calls until log prints and clears it.
         */
        private StringWriter sw = new StringWriter();
        private PrintWriter pw = new PrintWriter(sw);
    }   
}
