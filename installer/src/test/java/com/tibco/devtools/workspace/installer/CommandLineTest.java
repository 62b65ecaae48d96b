/*
 * Tests that CommandLine, run as a separate program, builds the local cache, installs a project's
 * imports into an Eclipse, downloads and installs a base Eclipse, derives the project name and
 * fails on an import that no site offers. Most tests write a project, sites and settings under the
 * temporary folder, run the program and check its exit code, its output and the files it leaves
 * behind. project() and assertProjectInstalled pair up: the first asks for lib.a compatible with
 * 1.0.0, and the second checks the features and plug-ins that request resolves to.
 */
package com.tibco.devtools.workspace.installer;

import static com.tibco.devtools.workspace.installer.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tibco.devtools.workspace.installer.standalone.TargetPlatformData;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CommandLine run as the program is started, in its own JVM with a temporary user.home.
 */
class CommandLineTest {

	@TempDir
	File tmp;

	@Test
	void lgplCacheCopiesTheHibernateFeatureIntoTheLocalCacheSite() throws Exception {
		// --lgplcache receives tmp/tibco, and the features are laid out under its
		// components/eclipse folder.
		File ext = new File(tmp, "tibco/components/eclipse");
		write(new File(ext, "features/com.tibco.tpcl.org.hibernate.feature_3.2.0/feature.xml"),
				featureXml("com.tibco.tpcl.org.hibernate.feature", "3.2.0", "<plugin id=\"hib\" version=\"3.2.0\"/>"));
		// The plug-in is an unpacked folder here, so it must be jarred into the cache as
		// hib_3.2.0.jar.
		write(new File(ext, "plugins/hib_3.2.0/META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\n");
		// A second feature in the same location must not be cached, so only the one named feature
		// is copied and listed in site.xml.
		write(new File(ext, "features/other_1.0.0/feature.xml"), featureXml("other", "1.0.0", ""));

		Run run = commandLine(tmp, "--lgplcache=" + new File(tmp, "tibco"));

		assertEquals(0, run.exitCode);
		// No --cacheLocation is given, so the cache is expected in its default folder under the
		// temporary home.
		File cache = new File(tmp, "tibco-build/workspaceInstaller/local-cache-site");
		assertTrue(new File(cache, "features/com.tibco.tpcl.org.hibernate.feature_3.2.0.jar").isFile());
		assertTrue(new File(cache, "plugins/hib_3.2.0.jar").isFile());
		String siteXml = read(new File(cache, "site.xml"));
		assertTrue(siteXml.contains("id=\"com.tibco.tpcl.org.hibernate.feature\" version=\"3.2.0\""), siteXml);
		assertFalse(siteXml.contains("other"));
	}

	/** A project whose feature imports lib.a compatible with 1.0.0, installing from the standard site. */
	private File project(String... extraLines) throws Exception {
		// The properties file gives the site as a URL and featureSearchPath as a folder relative
		// to the file; extraLines is appended as further properties.
		File site = standardSite(tmp);
		write(new File(tmp, "proj/features/my.feature/feature.xml"),
				featureXml("my.feature", "1.0.0", requires("lib.a 1.0.0 compatible")));
		return write(new File(tmp, "proj/app.properties"), "updateSites=" + site.toURI() + "\nfeatureSearchPath=features\n"
				+ String.join("\n", extraLines));
	}

	private static void assertProjectInstalled(File ext) {
		// From a request for lib.a compatible with 1.0.0, 1.5.0 is the highest version chosen and
		// 2.0.0 is left out.
		assertTrue(new File(ext, "features/lib.a_1.5.0/feature.xml").isFile(), "highest compatible lib.a");
		assertFalse(new File(ext, "features/lib.a_2.0.0").exists());
		assertTrue(new File(ext, "features/lib.b_1.0.0/feature.xml").isFile(), "import of lib.a");
		assertTrue(new File(ext, "plugins/lib.a.plugin_1.5.0/META-INF/MANIFEST.MF").isFile(), "unpacked plug-in");
		assertTrue(new File(ext, "plugins/lib.b.plugin_1.0.0.jar").isFile(), "packed plug-in");
		// A plug-in for another platform must not be installed.
		assertFalse(new File(ext, "plugins/lib.b.win_1.0.0").exists(), "other platform's plug-in");
	}

	@Test
	void eclipseLocationInstallsTheImportsAndSetsUpTheWorkspaceInEclipse() throws Exception {
		File eclipse = realEclipse(new File(tmp, "eclipse"), INSTALLER_BUNDLE);
		File cache = new File(tmp, "cache");
		File project = project();
		eclipseProject(new File(tmp, "proj/features/my.feature"), "my.feature");

		Run run = commandLine(tmp, "--project=" + project, "--eclipseLocation=" + eclipse, "--cacheLocation=" + cache);

		assertEquals(0, run.exitCode, "Eclipse's exit code");
		File out = new File(tmp, "proj/output");
		assertProjectInstalled(new File(out, "extensionLoc/eclipse"));
		assertTrue(new File(cache, "site.xml").isFile(), "--cacheLocation is used");
		// The shortcut is named after the project file app.properties with its extension dropped.
		assertTrue(new File(out, "app.sh").isFile(), "shortcut named after the project file");
		assertTrue(inWorkspace(new File(out, "workspace"), "my.feature", new File(tmp, "proj/features/my.feature")), run.output);
		assertTrue(new File(out, "configuration/org.eclipse.update/platform.xml").isFile());
	}

	@Test
	void eclipseConfigurationDownloadsAndInstallsTheBaseEclipse() throws Exception {
		// The base Eclipse archive: feature.xml beside the eclipse folder.
		Path stage = new File(tmp, "stage").toPath();
		fakeEclipse(stage.resolve("eclipse").toFile());
		write(stage.resolve("feature.xml").toFile(), featureXml("sdk", "3.3.0", requires("lib.a 1.0.0 equivalent")));
		// The archive name includes the current target platform, so the program must fetch the
		// archive for the platform it runs on.
		String archive = "eclipse-SDK-3.3.0-" + TargetPlatformData.getCurrentTargetPlatform() + ".tar.gz";
		new File(tmp, "mirror").mkdirs();
		// With -C stage, feature.xml and the eclipse folder sit at the root of the archive.
		assertEquals(0, new ProcessBuilder("tar", "-czf", new File(tmp, "mirror/" + archive).getPath(), "-C",
				stage.toString(), "feature.xml", "eclipse").inheritIO().start().waitFor());
		// User settings give the mirror to download from and the folders for downloads, installs
		// and extensions.
		File settings = write(new File(tmp, "settings.properties"),
				"eclipse.download.source=" + new File(tmp, "mirror").toURI() + "\neclipse.download.folder=" + tmp
						+ "/downloads\neclipse.installs.folder=" + tmp + "/installs\neclipse.extensions.folder=" + tmp + "/extensions\n");
		// The configuration imports the base Eclipse with the ##eclipse-SDK entry at exactly
		// 3.3.0, plus lib.b, which is expected in the configuration's own extension folder.
		File config = write(new File(tmp, "config/feature.xml"),
				featureXml("my.config", "1.0.0", requires("##eclipse-SDK 3.3.0 perfect", "lib.b 1.0.0 compatible")));

		Run run = commandLine(tmp, "--project=" + project(), "--eclipseConfiguration=" + config, "--userSettings=" + settings);

		// The program passes on the launched Eclipse's exit code, 3 here, as its own.
		assertEquals(3, run.exitCode, "Eclipse's exit code");
		assertTrue(new File(tmp, "downloads/" + archive).isFile());
		File base = new File(tmp, "installs/eclipse-SDK-3.3.0/eclipse");
		assertTrue(new File(base, "features/lib.a_1.0.0/feature.xml").isFile(), "base Eclipse's features");
		assertTrue(new File(tmp, "extensions/my.config/eclipse/features/lib.b_1.0.0").isDirectory(), "configuration's imports");
		File out = new File(tmp, "proj/output");
		assertProjectInstalled(new File(out, "extensionLoc/eclipse"));
		assertTrue(read(new File(out, "workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.pde.core.prefs"))
				.contains("platform_path=" + new File(out, "extensionLoc/eclipse")));
		// The launch.args file in the installed base Eclipse is checked for the workspaceSetup
		// application id.
		assertTrue(read(new File(base, "launch.args")).contains("com.tibco.devtools.workspace.installer.workspaceSetup"));
		// platform.xml must list the configuration's extension folder as a site.
		assertTrue(read(new File(out, "configuration/org.eclipse.update/platform.xml"))
				.contains(new File(tmp, "extensions/my.config/eclipse").toURI().toString()));
	}

	@Test
	void theProjectNameFallsBackToTheProjectFileNameWithoutItsExtension() throws Exception {
		// For the file app in the folder proj.v1, the dot in the folder name is not taken as an
		// extension, so the name stays app.
		File project = write(new File(tmp, "proj.v1/app"), "featureSearchPath=.\n");
		InvocationConfiguration config = new InvocationConfiguration();
		config.setConfigurationFromParameterMap(InvocationConfiguration.parseArgs(
				new String[] { "--project=" + project, "--eclipseLocation=" + tmp }, false));
		assertEquals("app", config.getProjectName());
	}

	@Test
	void aFeatureOnNoSiteFailsTheInstallWithoutLaunching() throws Exception {
		// launch.args is absent afterwards, which shows that this Eclipse was never started.
		File eclipse = fakeEclipse(new File(tmp, "eclipse"));
		File project = project();
		write(new File(tmp, "proj/features/my.feature/feature.xml"),
				featureXml("my.feature", "1.0.0", requires("no.such.feature 1.0.0 compatible")));

		Run run = commandLine(tmp, "--project=" + project, "--eclipseLocation=" + eclipse, "--cacheLocation=" + tmp + "/cache");

		assertEquals(1, run.exitCode);
		assertTrue(run.output.contains("No feature with the identifier <no.such.feature> found on any update site."), run.output);
		assertFalse(new File(eclipse, "launch.args").exists());
	}
}
