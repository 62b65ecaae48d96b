/*
 * Prints the top-level usage text for the updater: execute sends the fixed HELP string to the
 * logger given at construction.
 */
package com.tibco.devtools.versionupdater;

import com.tibco.devtools.common.Command;
import com.tibco.devtools.common.LogWrapper;

public class HelpCommand extends Command {

	public HelpCommand(LogWrapper logger) {
		super(logger);
	}

	public void execute() {
		getLogger().log(HELP);
	}

	/**
	 * Main passes "help" as the command name when run with no arguments, so this text is the
	 * default output.
	 */
	private static final String HELP =
		"=========================================================================" + "\n" +
		"updater" + "\n" +
		"\n" +
		"    Updater is a command-line utility that lets you manage version changes in" + "\n" +
		"    bundle and release unit projects." + "\n" +
		"\n" +
		"    Valid commands are 'help', 'sweep', and 'update', and each" + "\n" +
		"    defines a set of additional arguments" + "\n" +
		"\n" +
		"    following any command with 'help' gives specific help on that command" + "\n" +
		"-------------------------------------------------------------------------" + "\n";
}
