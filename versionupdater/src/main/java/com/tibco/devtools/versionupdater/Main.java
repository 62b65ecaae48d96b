/*
 * Entry point for the updater tool. It pops a command name from the arguments and builds that
 * command through Command.createCommand with this package's name. It then configures the command
 * with the same Arguments object and runs it. Output goes to the console through the nested
 * SimpleLogger, and the exit status is 0 on success or -1 on any Throwable.
 */
package com.tibco.devtools.versionupdater;

import com.tibco.devtools.common.Arguments;
import com.tibco.devtools.common.Command;
import com.tibco.devtools.common.LogWrapper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Main {

    public static void main(String[] argsStr) {

		try {
			// Running with no arguments runs the help command instead.
			if( argsStr.length == 0 ) {
				argsStr = new String[] { "help" };
			}

			Arguments args = new Arguments(argsStr);
			LogWrapper logger = new SimpleLogger();			
			Command c = Command.createCommand(Main.class.getPackage().getName(), args.pop(), logger);
			c.configure(args);
			c.execute();
			
			System.exit(0);
		}
		catch (Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}
	}

    /**
     * Collects text through a PrintWriter into a StringWriter, and each log call prints everything
     * collected so far, then empties the buffer. A call to add alone prints nothing until the next
     * log.
     */
    private static class SimpleLogger implements LogWrapper {
        private String indentation = "";
        private StringWriter sw = new StringWriter();
        private PrintWriter pw = new PrintWriter(sw);

        public void add( Object o ) {
            pw.println( indentation + o.toString() );
        }
        public void log( int level, Object o ) {
            if( o != null )
                add( o );
            String levelStr;
            // An unknown level throws before the buffer is printed or cleared, so text already
            // added waits for the next call.
            if( level == INFO )
                levelStr = "INFO: ";
            else if( level == WARNING )
                levelStr = "WARNING: ";
            else if( level == ERROR )
                levelStr = "ERROR: ";
            else if( level == ALWAYS )
                levelStr = "";
            else
                throw new IllegalArgumentException("invalid log wrapper logging level " + level );
            String entryWithIndentation = sw.toString();
            sw.getBuffer().setLength( 0 );

			// Print the level prefix after the leading indentation.
			int idx;
			// Counts leading spaces so the level prefix lands after the indentation. With one
			// pushIndent, log(WARNING, "x") prints four spaces, then "WARNING: x" and a line
			// break.
			for( idx = 0; idx < entryWithIndentation.length() && entryWithIndentation.charAt( idx ) == ' '; idx++ )
				;
			System.out.print( entryWithIndentation.substring( 0, idx ) );
			System.out.print( levelStr );
			System.out.print( entryWithIndentation.substring( idx ) );
        }
        public void log( Object o ) {
            log( ALWAYS, o );
        }
        public void log( int level ) {
            log( level, null );
        }
        public void log() {
            log( ALWAYS );
        }
        public void pushIndent() {
            indentation += "    ";
        }
        public void popIndent() {
            // Extra pops leave the indentation empty instead of failing.
            if( indentation.length() >= 4 )
                indentation = indentation.substring( 4 );
        }
	}
}
