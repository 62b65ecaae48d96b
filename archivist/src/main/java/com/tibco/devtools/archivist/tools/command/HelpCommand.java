/*
 * Implements the top-level help command, which logs a fixed summary of archivist and the names of
 * its commands.
 */
package com.tibco.devtools.archivist.tools.command;

import com.tibco.devtools.common.Command;
import com.tibco.devtools.common.LogWrapper;

public class HelpCommand extends Command {

    private static final String HELP =                     
        "=========================================================================\n" +
        "archivist\n" +
        "\n" +
        "    Archivist is a command-line utility that lets you perform some useful\n" +
        "    queries across a large number of JAR files.\n" +
        "\n" +
        "    Valid commands are 'featureDependencyClosure', 'find', 'info', 'inverseFeatureDependencies',\n" +
        "    'inverseManifestDependencies', 'help', 'makeFeature', 'makeManifest', 'manifestDependencyClosure',\n" +
        "    'packageDependencies', 'verifyFeature', and 'verifyManifest', and each\n" +
        "    defines a set of additional arguments\n" +
        "\n" +
        "    following any command with 'help' gives specific help on that command\n" +
        "-------------------------------------------------------------------------\n";

    public HelpCommand(LogWrapper logger) {
        super(logger);
    }

    @Override
    public void execute() {
        // Logs without checking isHelping, since printing this text is the command's only action;
        // detailed help comes from each command's own HELP text.
        getLogger().log(HELP);
    }

}
