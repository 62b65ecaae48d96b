/*
 * Runs from the command line and either caches a fixed list of features from the
 * components/eclipse folder under the configured home, or builds an Eclipse environment and then
 * launches Eclipse to set up a workspace. In the workspace path, createWorkspace may first resolve
 * a base Eclipse from a feature file, downloading and unpacking an archive named after the
 * '##'-prefixed constraint and the target platform. It then installs features with
 * StandaloneFeatureInstaller and passes an EclipseEnvironmentConfig to generateEnvironment.
 * generateEnvironment writes a temporary XML configuration, launches Eclipse with it and deletes
 * it afterward. Folder locations come from user properties, and a missing property falls back to a
 * path under the user's home.
 */
package com.tibco.devtools.workspace.installer;

import com.tibco.devtools.workspace.installer.standalone.FeatureDescriptor;
import com.tibco.devtools.workspace.installer.standalone.ProgressReport;
import com.tibco.devtools.workspace.installer.standalone.ProgressReportToConsole;
import com.tibco.devtools.workspace.installer.standalone.SiteInformation;
import com.tibco.devtools.workspace.installer.standalone.TargetPlatformData;
import com.tibco.devtools.workspace.installer.standalone.VersionConstraint;
import com.tibco.devtools.workspace.installer.utils.EclipseUtils;
import com.tibco.devtools.workspace.installer.utils.FileUtils;
import com.tibco.devtools.workspace.installer.utils.SiteUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Command-line entry point for generating an Eclipse workspace using the
 * workspace configurator.
 */
public class CommandLine {

	/**
	 * Command-line entry point.
	 * 
	 * @param args
	 *            The command line arguments.
	 */
	public static void main(String[] args) {

		// Exit code passed to System.exit; it stays 0 only when caching succeeds or
		// createWorkspace returns 0, and any exception turns it into 1.
		int result = 0;

		try {

			Map<String, String> params = InvocationConfiguration
					.parseArgs(args, false);
            InvocationConfiguration config = new InvocationConfiguration();
            config.setConfigurationFromParameterMap(params);
            
			// Caching mode skips workspace creation and Eclipse launch; it only calls
			// cacheFeaturesFromExtensionLoc to fill the local site cache.
			if (config.isCachingLgplItems()) {
				
				List<String> toCacheFeatures = new ArrayList<String>();
				
				toCacheFeatures.add("com.tibco.tpcl.org.hibernate.feature");

				File tibcoLoc = config.getTibcoHomeLocation();
				File extensionLoc = new File(tibcoLoc, "components/eclipse");
				// A missing components/eclipse folder stops the run; the IllegalArgumentException
				// reaches the generic handler below, which prints its stack trace and exits with
				// 1.
				if (!extensionLoc.isDirectory()) {
					System.out.println("The location "
							+ extensionLoc.toString()
							+ " is not an extension location.");
					throw new IllegalArgumentException("Invalid TIBCO Home.");
				}

				SiteUtilities.cacheFeaturesFromExtensionLoc(config
						.getLocalSiteCache(), extensionLoc, toCacheFeatures);
			} else {
				result = createWorkspace(config);
			}
		} catch (InternalException e) {
			result = 1;
		} catch (Exception e) {
			e.printStackTrace();
			if (result == 0) {
				result = 1;
			}
		}

		System.exit(result);
	}

	/**
	 * Builds the Eclipse environment in one of two modes and returns the launch result. With an
	 * Eclipse configuration file, the base Eclipse and its per-configuration extension folder come
	 * from installBaseEclipse, and workspace preferences are written ahead of time. Without one,
	 * the configured Eclipse location is used as is. In both modes a second standalone install
	 * then fills the configured extension location before generateEnvironment runs.
	 */
	private static int createWorkspace(InvocationConfiguration config)
			throws IOException, InterruptedException {

		SiteInformation siteInfo = StandaloneFeatureInstaller
				.createUpdateSiteScanner(config.getLocalSiteCache(), config
						.getUpdateSites());
		TargetPlatformData targetPlatform = TargetPlatformData
				.getCurrentTargetPlatform();
		final ProgressReport reporter = new ProgressReportToConsole();

		File configuration = config.getEclipseConfiguration();

		boolean isUsingConfiguration = configuration != null;

		EclipseEnvironmentConfig envConf = null;
		StandaloneFeatureInstaller standaloneInstall;

		if (isUsingConfiguration) {

			FeatureDescriptor features = null;

			// fromFile may give null; that case prints a message and becomes an InternalException,
			// so main exits with 1 without a stack trace.
			features = FeatureDescriptor.fromFile(configuration);

			if (features == null) {
				System.out.println("Unable to find the feature file for "
						+ "configuration " + configuration.toString() + " on "
						+ "the search path for features.");
				throw new InternalException("Unable to find feature file.");
			}

			envConf = installBaseEclipse(siteInfo, config, features, reporter,
					targetPlatform, features.getTarget().getTargetId());
			// Preferences are written before Eclipse first opens the workspace, so the new
			// workspace starts with them in place.
			setTargetPlatformWorkspacePref(config);
			standaloneInstall = new StandaloneFeatureInstaller(null, config,
					config.getEclipseExtensionLocation(), targetPlatform);
		} else {
			envConf = new EclipseEnvironmentConfig(config.getEclipseLocation(),
					config.getEclipseExtensionLocation());
			// Called with true here and again with false in the shared install step below, so in
			// this mode the extension folder is prepared twice with different flags.
			EclipseUtils.createEclipseFolder(config
					.getEclipseExtensionLocation(), true);
			standaloneInstall = new StandaloneFeatureInstaller(config
					.getEclipseLocation(), config, config
					.getEclipseExtensionLocation(), targetPlatform);
		}

		// WKS standalone install
		{

			EclipseUtils.createEclipseFolder(config
					.getEclipseExtensionLocation(), false);

			standaloneInstall.setSiteInformation(siteInfo);

			// A false result from run is fatal; the InternalException makes main exit with 1.
			if (!standaloneInstall.run(reporter)) {
				throw new InternalException("Stand-alone install failed.");
			}
		}

		return generateEnvironment(config, envConf);
	}

	/**
	 * Writes workspace preferences that point the PDE target platform at the
	 * extension location and turn off automatic building.
	 * 
	 * @param config
	 *            the configuration.
	 * @throws IOException
	 *             if unable to write the settings.
	 */
	private static void setTargetPlatformWorkspacePref(
			InvocationConfiguration config) throws IOException {
		File workspaceLoc = config.getWorkspaceLocation();
		// Eclipse keeps instance-scope preferences in this folder inside the workspace metadata
		// and reads them at startup.
		File prefsLoc = new File(workspaceLoc,
				".metadata/.plugins/org.eclipse.core.runtime/.settings");
		FileUtils.createDirectories(prefsLoc);
		String lineSep = System.getProperty("line.separator");
		File pdeCorePrefsFile = new File(prefsLoc, "org.eclipse.pde.core.prefs");
		FileWriter fw = new FileWriter(pdeCorePrefsFile);
		// target_mode=useOther with platform_path tells PDE to use the extension location as its
		// target platform rather than the running Eclipse.
		fw.write("target_mode=useOther" + lineSep);
		fw.write("eclipse.preferences.version=1" + lineSep);
		fw.write("platform_path=" + config.getEclipseExtensionLocation().toString() + lineSep);
		fw.close();
		
		File coreResourcesPrefsFile = new File(prefsLoc, "org.eclipse.core.resources.prefs");
		fw = new FileWriter(coreResourcesPrefsFile);
		// Automatic building is switched off in the new workspace.
		fw.write("description.autobuilding=false" + lineSep);
		fw.write("eclipse.preferences.version=1" + lineSep);
		fw.write("version=1");
		fw.close();

	}

	/**
	 * Creates the Eclipse configuration folder and an OS shortcut, writes a temporary
	 * install-config XML, and launches Eclipse with the workspaceSetup application on it. It
	 * returns the value launchEclipse reports.
	 */
	private static int generateEnvironment(InvocationConfiguration config,
			EclipseEnvironmentConfig envConfig) throws IOException,
			InterruptedException {

		File eclipseLoc = envConfig.getEclipseLocation();

		EclipseUtils.createConfigFolder(eclipseLoc, config
				.getConfigurationLocation(), envConfig
				.getAdditionalExtensionLocation(), config
				.getWorkspaceLocation(), null);
		EclipseUtils.createOsShortcut(config.getProjectName(), eclipseLoc,
				config.getConfigurationLocation(), config.getOutputFolder());

		File configFile = EclipseUtils.createWorkspaceInstallConfigXml(config);

		System.out.println("Project: " + config.getProjectName());
		System.out.println("Output folder is " + config.getOutputFolder());

		int result;
		try {
			result = EclipseUtils.launchEclipse(configFile, eclipseLoc, config
					.isDebug(), config.getWorkspaceLocation(), config
					.getConfigurationLocation(),
					"com.tibco.devtools.workspace.installer.workspaceSetup");
		} finally {
			// The temporary XML is deleted whether the launch returns or throws.
			FileUtils.blindlyDelete(configFile);
		}

		return result;
	}

	/**
	 * Takes the first constraint whose target name starts with '##' as the base Eclipse and
	 * removes it through the iterator of the list getFeatureConstraints returns. It makes sure
	 * that Eclipse is installed, then installs the descriptor into a fresh folder named
	 * configurationName/eclipse under the extensions folder. Both locations are returned as the
	 * environment.
	 */
	private static EclipseEnvironmentConfig installBaseEclipse(
			SiteInformation siteInfo, InvocationConfiguration config,
			FeatureDescriptor features, ProgressReport reporter,
			TargetPlatformData targetPlatform, String configurationName)
			throws IOException {

		List<VersionConstraint> constraints = features.getFeatureConstraints();
		VersionConstraint baseEclipseConstraint = null;

		Iterator<VersionConstraint> itConstraints = constraints.iterator();
		while (itConstraints.hasNext()) {
			VersionConstraint constraint = itConstraints.next();
			// For example a constraint named '##sdk' selects the base Eclipse;
			// verifyEclipseInstall later strips the two characters to get 'sdk'.
			if (constraint.getTargetName().startsWith("##")) {
				baseEclipseConstraint = constraint;
				itConstraints.remove();
				break;
			}

		}

		// Without a '##' constraint no Eclipse version can be chosen, so the run ends with a stack
		// trace and exit code 1.
		if (baseEclipseConstraint == null) {
			throw new IllegalStateException(
					"Unable to find a feature name prefixed with '##' "
							+ "that is used to identify the version of Eclipse "
							+ "to use.");
		}

		File eclipseInstall = verifyEclipseInstall(baseEclipseConstraint,
				config, targetPlatform, siteInfo, reporter);
		Properties props = config.getUserProperties();
		String extensionsFolderPath = getPropertyValueWithHomeRelativeDefault(
				props, "eclipse.extensions.folder",
				"tibco-build/workspaceInstaller/eclipseExtensions");
		File extensionsFolder = new File(extensionsFolderPath);
		File perConfigExtensionFolder = new File(extensionsFolder,
				configurationName + "/eclipse");
		EclipseUtils.createEclipseFolder(perConfigExtensionFolder, true);
		
		StandaloneFeatureInstaller standaloneInstall = new StandaloneFeatureInstaller(eclipseInstall, config, perConfigExtensionFolder, targetPlatform);

		List<FeatureDescriptor> featuresToSatisfy = new ArrayList<FeatureDescriptor>();
		featuresToSatisfy.add(features);
		standaloneInstall.setKnownDescriptorList(featuresToSatisfy);
		standaloneInstall.setSiteInformation(siteInfo);

		if (!standaloneInstall.run(reporter)) {
			throw new InternalException("Stand-alone install failed.");
		}

		return new EclipseEnvironmentConfig(eclipseInstall,
				perConfigExtensionFolder);
	}

	/**
	 * Returns the eclipse folder inside eclipseInstalls/<name>-<minimum version> and builds that
	 * install on first use. The archive is downloaded unless already cached, unpacked with tar or,
	 * on win32, as a zip, and the features of the unpacked feature.xml are installed into it. If
	 * any step throws, the whole versioned folder is deleted, so a later run starts over instead
	 * of finding a half-built install.
	 */
	private static File verifyEclipseInstall(
			VersionConstraint baseEclipseConstraint,
			InvocationConfiguration config, TargetPlatformData targetPlatform,
			SiteInformation siteInfo, ProgressReport reporter)
			throws IOException {
		Properties props = config.getUserProperties();
		String eclipseInstallsPath = getPropertyValueWithHomeRelativeDefault(
				props, "eclipse.installs.folder",
				"tibco-build/workspaceInstaller/eclipseInstalls");
		File eclipseInstalls = new File(eclipseInstallsPath);

		if (!eclipseInstalls.isDirectory()) {
			FileUtils.createDirectories(eclipseInstalls);
		}

		// With target name '##sdk' and minimum range 3.2.0, eclipseName is 'sdk' and fullName is
		// 'sdk-3.2.0'.
		String eclipseName = baseEclipseConstraint.getTargetName().substring(2);
		String fullName = eclipseName + "-"
				+ baseEclipseConstraint.getMinimumRange().toString();

		File eclipseDir = new File(eclipseInstalls, fullName);
		File containedEclipseFolder = new File(eclipseDir, "eclipse");
		// An existing eclipse folder is treated as a finished install; its contents are not
		// checked.
		if (!containedEclipseFolder.isDirectory()) {
			boolean downloadSuccess = false;
			try {
				boolean isWindows = targetPlatform.getOS().equals("win32");
				String downloadExtension = isWindows ? ".zip" : ".tar.gz";
				// The archive name adds '-', the target platform's string form and '.zip' on win32
				// or '.tar.gz' elsewhere, so each platform keeps its own cached archive.
				String downloadName = fullName + "-"
						+ targetPlatform.toString() + downloadExtension;

				File downloadTargetFile = getDownloadTargetFile(props,
						downloadName);

				// A cached archive is reused, so the network is only used when the file is absent.
				if (!downloadTargetFile.isFile()) {
					reporter.message("Downloading " + downloadName + " to "
							+ downloadTargetFile.toString());

					downloadEclipseVersion(props, downloadName,
							downloadTargetFile);
				}

				FileUtils.createDirectories(eclipseDir);
				if (isWindows == false) {
					// tar -C unpacks into eclipseDir, and the returned path assumes the archive
					// contains a top-level eclipse folder.
					ProcessBuilder procBuilder = new ProcessBuilder("tar",
							"-xzf", downloadTargetFile.getAbsolutePath(), "-C", eclipseDir.toString());

					try {
						reporter.message("Expanding (gzip) and untarring.");
						EclipseUtils.executeProcessAndCaptureOutput(procBuilder);
					} catch (InterruptedException e) {
						throw new IllegalStateException("Unexpected interrupt exception.", e);
					}
				} else {
					FileUtils.extractZipFile(downloadTargetFile, eclipseDir);
				}
				
				StandaloneFeatureInstaller standaloneInstall = new StandaloneFeatureInstaller(null, config, containedEclipseFolder, targetPlatform);

				// feature.xml is read from eclipseDir, next to the eclipse folder rather than
				// inside it.
				File featureFile = new File(eclipseDir, "feature.xml");

				List<FeatureDescriptor> toSatisfy = new ArrayList<FeatureDescriptor>();
				FeatureDescriptor desc = FeatureDescriptor.fromFile(featureFile);
				toSatisfy.add(desc);

				
				reporter.message("Installing features of target Eclipse.");
				
				standaloneInstall.setKnownDescriptorList(toSatisfy);
				standaloneInstall.setSiteInformation(siteInfo);

				if (!standaloneInstall.run(reporter)) {
					throw new InternalException(
							"Stand-alone install failed.");
				}
				// Set only after every step succeeds; the finally clause uses it to decide whether
				// to delete eclipseDir.
				downloadSuccess = true;
			} finally {
				if (!downloadSuccess) {
					FileUtils.deleteFolder(eclipseDir);
				}
			}
		}
		return containedEclipseFolder;
	}

	/**
	 * Fetches the base URL plus downloadName into the target file. The base comes from
	 * eclipse.download.source, or from a built-in default with a warning. A '/' is added when
	 * missing, so 'base' and 'base/' give the same URL. If the copy fails the partial file is
	 * deleted, so the isFile check in verifyEclipseInstall never mistakes it for a complete
	 * archive.
	 */
	private static void downloadEclipseVersion(Properties props,
			String downloadName, File downloadTargetFile)
			throws MalformedURLException, IOException {
		String urlBase;
		if (!props.containsKey("eclipse.download.source")) {
			urlBase = "http://eclipse-mirror.example/devtools/eclipseDownloads";
			System.out
					.println("WARNING: eclipse.download.source value not found "
							+ "in userSettings.properties file.  Assuming "
							+ urlBase);
		} else {
			urlBase = props.getProperty("eclipse.download.source");
		}

		if (!urlBase.endsWith("/")) {
			urlBase += "/";
		}

		String fullUrl = urlBase + downloadName;

		URL toDownload = new URL(fullUrl);
		InputStream downloadStream = toDownload.openStream();
		System.out.println("Downloading " + toDownload.toString());
		boolean downloadSuccess = false;
		try {
			FileUtils.copyStreamToFile(downloadStream, downloadTargetFile);
			downloadSuccess = true;
		} finally {
			if (!downloadSuccess) {
				FileUtils.blindlyDelete(downloadTargetFile);
			}
		}
	}

	/**
	 * Resolves the download folder from eclipse.download.folder or a home-relative default,
	 * creates it, and returns the archive path inside it. The file itself may not exist yet.
	 */
	private static File getDownloadTargetFile(Properties props,
			String downloadName) throws IOException {
		String downloadDirPath = getPropertyValueWithHomeRelativeDefault(props,
				"eclipse.download.folder",
				"tibco-build/workspaceInstaller/eclipseDownloads");
		File downloadDir = new File(downloadDirPath);
		FileUtils.createDirectories(downloadDir);
		return new File(downloadDir, downloadName);
	}

	/**
	 * Returns the property whenever the key is present, even if its value is empty. Otherwise it
	 * joins user.home and defaultLocation with '/' and prints a warning. For example, home /home/u
	 * and 'a/b' give '/home/u/a/b'.
	 */
	private static String getPropertyValueWithHomeRelativeDefault(Properties props,
			String key, String defaultLocation) {
		String result;
		if (!props.containsKey(key)) {
			String userHome = System.getProperty("user.home");
			result = userHome + "/" + defaultLocation;
			System.out.println("WARNING: Unable to find property "
					+ key + ".  Assuming default of " + result);
		} else {
			result = props.getProperty(key);
		}
		return result;
	}
}
