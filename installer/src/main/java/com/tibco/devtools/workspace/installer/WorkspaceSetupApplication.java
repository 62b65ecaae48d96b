package com.tibco.devtools.workspace.installer;

import java.io.File;

import org.eclipse.core.runtime.IPlatformRunnable;

/**
 * The workspaceSetup application, launched once the stand-alone installer has installed the
 * features: reads the configuration XML as WorkspaceInstallerApplication does, then only sets up
 * the workspace.
 */
public class WorkspaceSetupApplication implements IPlatformRunnable {

	/**
	 * Expects exactly one argument, the configuration XML path.
	 */
	public Object run(Object argsObj) throws Exception {
		try {
			String[] args = (String[]) argsObj;
			if (args == null || args.length != 1) {
				throw new IllegalArgumentException(
						"Expecting configuration XML file path to be passed.");
			}
			WorkspaceInstallConfig config = ConfigFromXml.parseConfiguration(new File(args[0]));

			SetupWorkspaceCommand setupWorkspace = new SetupWorkspaceCommand(
					config.getFeatureSearchPath());
			return setupWorkspace.run(new InstallProgressMonitor(PERCENT_JUMP))
					? IPlatformRunnable.EXIT_OK : WorkspaceInstallerApplication.EXIT_ERROR;
		} catch (RuntimeException re) {
			re.printStackTrace();
			return WorkspaceInstallerApplication.EXIT_ERROR;
		}
	}

	private static final int PERCENT_JUMP = 10;
}
