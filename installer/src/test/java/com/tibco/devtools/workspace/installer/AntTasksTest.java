/*
 * Tests that each Ant task, declared with taskdef in a build file written into a temporary folder,
 * does its job when Ant runs a target. Each test builds an update site, an Eclipse or an extension
 * location under that folder, then calls runTarget and checks the files left behind, the printed
 * output or the exit status. runTarget parses the same build file every time. It captures
 * System.out while the target runs, because the tasks report progress there and the tests assert
 * on that text.
 */
package com.tibco.devtools.workspace.installer;

import static com.tibco.devtools.workspace.installer.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import com.tibco.devtools.workspace.installer.utils.EclipseUtils;

import org.apache.tools.ant.ExitStatusException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Ant tasks, declared with taskdef and run by Ant from a build file.
 */
class AntTasksTest {

	/**
	 * A fresh folder for each test; runTarget makes it the project's base folder, so the relative
	 * paths in the build file, such as eclipse, ws, out and cache, resolve inside it.
	 */
	@TempDir
	File tmp;

	/**
	 * One build file serves every test, and each test runs one target. Two taskdefs name classes
	 * with the same simple name in different packages, so the install and old targets exercise two
	 * separate installer tasks. The featuresearchpath path "features:ws" lists two folders.
	 * ${site} is the user property runTarget sets.
	 */
	private static final String BUILD_XML = "<project name=\"t\">\n"
			+ "<taskdef name=\"workspaceinstaller\" classname=\"com.tibco.devtools.workspace.installer.tasks.WorkspaceInstallerTask\"/>\n"
			+ "<taskdef name=\"lgplcacheupdater\" classname=\"com.tibco.devtools.workspace.installer.LgplCacheUpdaterTask\"/>\n"
			+ "<taskdef name=\"outputdependencies\" classname=\"com.tibco.devtools.workspace.installer.tasks.OutputDependencies\"/>\n"
			+ "<target name=\"install\">\n"
			+ " <workspaceinstaller baseeclipse=\"eclipse\" workspace=\"ws\" configuration=\"cfg\" destdir=\"out\" projectname=\"demo\"\n"
			+ "   extensionlocation=\"out/ext/eclipse\" toolsextensionlocation=\"tools/eclipse\" localsitecache=\"cache\"\n"
			+ "   featureorderoutput=\"order.xml\" debugoutputlocation=\"dump.txt\">\n"
			+ "  <featuresearchpath path=\"features:ws\"/>\n"
			+ "  <updatesites><url url=\"${site}\"/></updatesites>\n"
			+ "  <excludedfeatures>excluded.feature</excludedfeatures>\n"
			+ " </workspaceinstaller>\n"
			+ "</target>\n"
			+ "<taskdef name=\"oldinstaller\" classname=\"com.tibco.devtools.workspace.installer.WorkspaceInstallerTask\"/>\n"
			+ "<target name=\"old\"><oldinstaller baseeclipse=\"eclipse\" workspace=\"ws\" configuration=\"cfg\" destdir=\"out\"\n"
			+ "   projectname=\"demo\" extensionlocation=\"out/ext/eclipse\" updatesites=\"${site}\"><featuresearchpath path=\"features\"/></oldinstaller></target>\n"
			+ "<target name=\"lgpl\"><lgplcacheupdater lgplcache=\"tibco/components/eclipse\" localsitecache=\"cache\"/></target>\n"
			+ "<target name=\"deps\"><outputdependencies localsitecache=\"cache\"><updatesites>${site}</updatesites></outputdependencies></target>\n"
			+ "</project>\n";

	/** Runs the target, and returns what was printed meanwhile. */
	private String runTarget(String target, File site) throws Exception {
		File buildFile = write(new File(tmp, "build.xml"), BUILD_XML);
		Project project = new Project();
		project.init();
		project.setBasedir(tmp.getPath());
		// The site property is always defined, as an empty string when no site is given, so every
		// reference to ${site} in the build file has a value.
		project.setUserProperty("site", site != null ? site.toURI().toString() : "");
		// The base folder and the site property are set before the build file is parsed.
		ProjectHelper.configureProject(project, buildFile);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on so each line a task prints reaches the buffer at once.
		System.setOut(new PrintStream(buf, true));
		try {
			project.executeTarget(target);
		} finally {
			// Restored in finally so that a failing target, as in the exit-status test, does not
			// leave System.out redirected for later tests.
			System.setOut(out);
			// Echoes the captured text to the real output so it still appears in the test log.
			System.out.println(buf);
		}
		// Carriage returns are removed so the assertions can use plain \n line breaks on any
		// platform.
		return buf.toString().replace("\r", "");
	}

	@Test
	void workspaceInstallerTaskInstallsTheImportsAndSetsUpTheWorkspaceInEclipse() throws Exception {
		File site = standardSite(tmp);
		realEclipse(new File(tmp, "eclipse"));
		// The installer's bundle is seen through the tools extension location.
		EclipseUtils.createEclipseFolder(new File(tmp, "tools/eclipse"), true);
		// Copies the installer bundle into the tools extension location as a plug-in folder with
		// version 1.0.0; the test needs a cp command and asserts that it exits with 0.
		assertEquals(0, new ProcessBuilder("cp", "-r", INSTALLER_BUNDLE.getPath(),
				tmp + "/tools/eclipse/plugins/com.tibco.devtools.workspace.installer_1.0.0").inheritIO().start().waitFor());
		// app.feature imports my.feature at exactly 1.0.0, and my.feature imports lib.a as an
		// equivalent match, so the install needs lib.a but not lib.b.
		write(new File(tmp, "features/app.feature/feature.xml"), featureXml("app.feature", "1.0.0", requires("my.feature 1.0.0 perfect")));
		write(new File(tmp, "features/my.feature/feature.xml"), featureXml("my.feature", "1.0.0", requires("lib.a 1.0.0 equivalent")));
		// The import of excluded.feature exists on no site, and the build file names it in
		// excludedfeatures; the order file must not mention it.
		write(new File(tmp, "features/excluded.feature/feature.xml"), featureXml("excluded.feature", "1.0.0", requires("no.such 1.0.0 compatible")));
		eclipseProject(new File(tmp, "features/app.feature"), "app.feature");
		eclipseProject(new File(tmp, "features/my.feature"), "my.feature");
		eclipseProject(new File(tmp, "ws/inner"), "inner");

		runTarget("install", site);

		File ext = new File(tmp, "out/ext/eclipse");
		assertTrue(new File(ext, "features/lib.a_1.0.0/feature.xml").isFile(), "highest equivalent lib.a");
		assertTrue(new File(ext, "plugins/lib.a.plugin_1.0.0").isDirectory());
		assertFalse(new File(ext, "features/lib.b_1.0.0").exists());
		assertTrue(new File(tmp, "cache/site.xml").isFile());
		String order = read(new File(tmp, "order.xml"));
		// my.feature must come before app.feature in the order output, because app.feature imports
		// my.feature.
		assertTrue(order.indexOf("\"my.feature\"") < order.indexOf("\"app.feature\"") && !order.contains("excluded"), order);
		// dump.txt is the debugoutputlocation file, and it must record the tools extension
		// location.
		assertTrue(read(new File(tmp, "dump.txt")).contains("Tools location: " + new File(tmp, "tools/eclipse")));
		assertTrue(inWorkspace(new File(tmp, "ws"), "app.feature", new File(tmp, "features/app.feature")));
		assertTrue(inWorkspace(new File(tmp, "ws"), "my.feature", new File(tmp, "features/my.feature")));
		// The inner project under ws is registered at its default place, so its metadata folder
		// appears under .projects.
		assertTrue(new File(tmp, "ws/.metadata/.plugins/org.eclipse.core.resources/.projects/inner").isDirectory(), "at its default place");
		// The shortcut takes its name from projectname and, as createOsShortcut writes it, ends in
		// .sh on a system that is not Windows.
		assertTrue(new File(tmp, "out/demo.sh").isFile());
	}

	@Test
	void oldWorkspaceInstallerTaskInstallsThroughTheUpdateManagerAndSetsUpTheWorkspace() throws Exception {
		// The Update Manager installs only features with a licence.
		File site = new File(tmp, "site");
		String license = "<license>L</license>";
		feature(site, "lib.a", "1.0.0", license);
		// lib.a 1.5.0 carries a plug-in and imports lib.b, so choosing it as the highest
		// compatible lib.a also brings lib.b in.
		feature(site, "lib.a", "1.5.0", license + "<plugin id=\"lib.a.plugin\" version=\"1.5.0\"/>" + requires("lib.b 1.0.0 compatible"));
		// With unpack="false" the plug-in is expected to stay a jar, which is checked below.
		feature(site, "lib.b", "1.0.0", license + "<plugin id=\"lib.b.plugin\" version=\"1.0.0\" unpack=\"false\"/>");
		realEclipse(new File(tmp, "eclipse"), INSTALLER_BUNDLE);
		write(new File(tmp, "features/my.feature/feature.xml"), featureXml("my.feature", "1.0.0", requires("lib.a 1.0.0 compatible")));
		eclipseProject(new File(tmp, "features/my.feature"), "my.feature");

		String printed = runTarget("old", site);

		// The old target sets no localsitecache, so cacheFeaturesFromExtensionLoc does not run and
		// its "Caching" lines must not appear.
		assertFalse(printed.contains("Caching lib."), "no local site cache is set");
		File ext = new File(tmp, "out/ext/eclipse");
		assertTrue(new File(ext, "features/lib.a_1.5.0/feature.xml").isFile(), "highest compatible lib.a");
		assertTrue(new File(ext, "features/lib.b_1.0.0/feature.xml").isFile(), "import of lib.a");
		assertTrue(new File(ext, "plugins/lib.b.plugin_1.0.0.jar").isFile());
		assertTrue(inWorkspace(new File(tmp, "ws"), "my.feature", new File(tmp, "features/my.feature")));
	}

	@Test
	void oldWorkspaceInstallerTaskFailsTheBuildWithEclipsesExitCodeWhenAFeatureIsOnNoSite() throws Exception {
		File site = standardSite(tmp);
		realEclipse(new File(tmp, "eclipse"), INSTALLER_BUNDLE);
		write(new File(tmp, "features/my.feature/feature.xml"), featureXml("my.feature", "1.0.0", requires("no.such 1.0.0 compatible")));

		// The build must fail with Ant's ExitStatusException, which carries Eclipse's exit code of
		// 1.
		ExitStatusException e = assertThrows(ExitStatusException.class, () -> runTarget("old", site));

		assertEquals(1, e.getStatus());
		assertFalse(new File(tmp, "ws/.metadata/.plugins/org.eclipse.core.resources/.projects").exists(), "no workspace set up");
	}

	@Test
	void lgplCacheUpdaterTaskCachesTheHibernateFeature() throws Exception {
		File ext = new File(tmp, "tibco/components/eclipse");
		write(new File(ext, "features/com.tibco.tpcl.org.hibernate.feature_3.2.0/feature.xml"),
				featureXml("com.tibco.tpcl.org.hibernate.feature", "3.2.0", "<plugin id=\"hib\" version=\"3.2.0\" unpack=\"false\"/>"));
		// The plug-in is already a jar, which copyAsJar copies into the cache as it is.
		jar(new File(ext, "plugins/hib_3.2.0.jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n");
		new File(tmp, "cache").mkdirs();

		// No site is passed, because the lgpl target does not use ${site}.
		runTarget("lgpl", null);

		assertTrue(new File(tmp, "cache/features/com.tibco.tpcl.org.hibernate.feature_3.2.0.jar").isFile());
		assertTrue(new File(tmp, "cache/plugins/hib_3.2.0.jar").isFile());
		// rewriteSiteXml lists each cached feature jar with the url features/<jar name>.
		assertTrue(read(new File(tmp, "cache/site.xml")).contains("features/com.tibco.tpcl.org.hibernate.feature_3.2.0.jar"));
	}

	@Test
	void outputDependenciesPrintsWhatEachFeatureDependsUponAndIsUsedBy() throws Exception {
		File site = new File(tmp, "site");
		// The chain x to y to z checks transitive reporting: x depends on y and z, and z is used
		// by x and y, each listed in the order asserted below.
		feature(site, "x", "1.0.0", requires("y 1.0.0 compatible"));
		feature(site, "y", "1.0.0", requires("z 1.0.0 compatible"));
		feature(site, "z", "1.0.0", "");
		String printed = runTarget("deps", site);
		assertTrue(printed.contains("Feature x depends upon:\n  y\n  z\n"), printed);
		assertTrue(printed.contains("Feature z used by:\n  x\n  y\n"), printed);
	}
}
