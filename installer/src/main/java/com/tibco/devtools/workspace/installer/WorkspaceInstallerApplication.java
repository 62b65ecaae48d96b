/*
 * Eclipse application entry point that takes exactly one argument, a configuration XML path,
 * parses it, installs features and then sets up the workspace from the configured feature search
 * path. The workspace step runs only if installation succeeded; a failed step yields exit code 1,
 * otherwise the platform's normal exit value is returned.
 */
package com.tibco.devtools.workspace.installer;

import java.io.File;

import org.eclipse.core.runtime.IPlatformRunnable;

public class WorkspaceInstallerApplication implements IPlatformRunnable {
	public static final Integer EXIT_ERROR = Integer.valueOf(1);

	public WorkspaceInstallerApplication() {
	}

	public Object run(Object argsObj) throws Exception {
		boolean success = true;
		
		try {
			String[] args = (String[]) argsObj;
			if (args == null || args.length != 1) {
				throw new IllegalArgumentException(
						"Expecting configuration XML file path to be passed.");
			}
			
			File configFile = new File(args[0]);
			WorkspaceInstallConfig config = ConfigFromXml
					.parseConfiguration(configFile);

			InstallFeaturesScriptedCommand installFeatures = new InstallFeaturesScriptedCommand(
					config);
			success = installFeatures
					.run(new InstallProgressMonitor(PERCENT_JUMP));
			
			if (success) {
				SetupWorkspaceCommand setupWorkspace = new SetupWorkspaceCommand(
						config.getFeatureSearchPath());
				success = setupWorkspace
						.run(new InstallProgressMonitor(PERCENT_JUMP));
			}
		} catch (RuntimeException re) {
			// Runtime exceptions, including the bad-argument check and a failed cast of the
			// arguments, become exit code 1 instead of propagating; checked exceptions still
			// propagate.
			return EXIT_ERROR; 
		}

		return (success ? IPlatformRunnable.EXIT_OK : EXIT_ERROR);
	}

	private static final int PERCENT_JUMP = 10;
}
