package com.tibco.devtools.workspace.installer;

import static com.tibco.devtools.workspace.installer.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.ExitStatusException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Ant tasks, declared with taskdef and run by Ant from a build file.
 */
class AntTasksTest {

	@TempDir
	File tmp;

	private static final String BUILD_XML = "<project name=\"t\">\n"
			+ "<taskdef name=\"workspaceinstaller\" classname=\"com.tibco.devtools.workspace.installer.tasks.WorkspaceInstallerTask\"/>\n"
			+ "<taskdef name=\"lgplcacheupdater\" classname=\"com.tibco.devtools.workspace.installer.LgplCacheUpdaterTask\"/>\n"
			+ "<taskdef name=\"outputdependencies\" classname=\"com.tibco.devtools.workspace.installer.tasks.OutputDependencies\"/>\n"
			+ "<target name=\"install\">\n"
			+ " <workspaceinstaller baseeclipse=\"eclipse\" workspace=\"ws\" configuration=\"cfg\" destdir=\"out\" projectname=\"demo\"\n"
			+ "   extensionlocation=\"out/ext/eclipse\" localsitecache=\"cache\" featureorderoutput=\"order.xml\" debugoutputlocation=\"dump.txt\">\n"
			+ "  <featuresearchpath path=\"features\"/>\n"
			+ "  <updatesites><url url=\"${site}\"/></updatesites>\n"
			+ "  <excludedfeatures>excluded.feature</excludedfeatures>\n"
			+ " </workspaceinstaller>\n"
			+ "</target>\n"
			+ "<target name=\"lgpl\"><lgplcacheupdater lgplcache=\"tibco/components/eclipse\" localsitecache=\"cache\"/></target>\n"
			+ "<target name=\"deps\"><outputdependencies localsitecache=\"cache\"><updatesites>${site}</updatesites></outputdependencies></target>\n"
			+ "</project>\n";

	private void runTarget(String target, File site) throws Exception {
		File buildFile = write(new File(tmp, "build.xml"), BUILD_XML);
		Project project = new Project();
		project.init();
		project.setBasedir(tmp.getPath());
		project.setUserProperty("site", site != null ? site.toURI().toString() : "");
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget(target);
	}

	@Test
	void workspaceInstallerTaskInstallsTheImportsAndLaunchesEclipse() throws Exception {
		File site = standardSite(tmp);
		File eclipse = fakeEclipse(new File(tmp, "eclipse"));
		write(new File(tmp, "features/app.feature/feature.xml"), featureXml("app.feature", "1.0.0", requires("my.feature 1.0.0 perfect")));
		write(new File(tmp, "features/my.feature/feature.xml"), featureXml("my.feature", "1.0.0", requires("lib.a 1.0.0 equivalent")));
		write(new File(tmp, "features/excluded.feature/feature.xml"), featureXml("excluded.feature", "1.0.0", requires("no.such 1.0.0 compatible")));

		ExitStatusException e = assertThrows(ExitStatusException.class, () -> runTarget("install", site));

		assertEquals(3, e.getStatus(), "Eclipse's exit code fails the build");
		File ext = new File(tmp, "out/ext/eclipse");
		assertTrue(new File(ext, "features/lib.a_1.0.0/feature.xml").isFile(), "highest equivalent lib.a");
		assertTrue(new File(ext, "plugins/lib.a.plugin_1.0.0").isDirectory());
		assertFalse(new File(ext, "features/lib.b_1.0.0").exists());
		assertTrue(new File(tmp, "cache/site.xml").isFile());
		String order = read(new File(tmp, "order.xml"));
		assertTrue(order.indexOf("\"my.feature\"") < order.indexOf("\"app.feature\"") && !order.contains("excluded"), order);
		assertTrue(read(new File(tmp, "dump.txt")).contains("Tools location: null"));
		assertTrue(read(new File(eclipse, "launch.args")).contains("com.tibco.devtools.workspace.installer.workspaceSetup"));
		String xml = read(new File(eclipse, "launch.xml"));
		assertTrue(xml.contains(site.toURI() + "</updateSite>") && xml.contains("excluded.feature</excludedFromBuildFeatures>"), xml);
		assertTrue(new File(tmp, "out/demo.sh").isFile());
	}

	@Test
	void lgplCacheUpdaterTaskCachesTheHibernateFeature() throws Exception {
		File ext = new File(tmp, "tibco/components/eclipse");
		write(new File(ext, "features/com.tibco.tpcl.org.hibernate.feature_3.2.0/feature.xml"),
				featureXml("com.tibco.tpcl.org.hibernate.feature", "3.2.0", "<plugin id=\"hib\" version=\"3.2.0\" unpack=\"false\"/>"));
		jar(new File(ext, "plugins/hib_3.2.0.jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n");
		new File(tmp, "cache").mkdirs();

		runTarget("lgpl", null);

		assertTrue(new File(tmp, "cache/features/com.tibco.tpcl.org.hibernate.feature_3.2.0.jar").isFile());
		assertTrue(new File(tmp, "cache/plugins/hib_3.2.0.jar").isFile());
		assertTrue(read(new File(tmp, "cache/site.xml")).contains("features/com.tibco.tpcl.org.hibernate.feature_3.2.0.jar"));
	}

	@Test
	void outputDependenciesPrintsWhatEachFeatureDependsUponAndIsUsedBy() throws Exception {
		File site = new File(tmp, "site");
		feature(site, "x", "1.0.0", requires("y 1.0.0 compatible"));
		feature(site, "y", "1.0.0", requires("z 1.0.0 compatible"));
		feature(site, "z", "1.0.0", "");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			runTarget("deps", site);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString().replace("\r", "");
		assertTrue(printed.contains("Feature x depends upon:\n  y\n  z\n"), printed);
		assertTrue(printed.contains("Feature z used by:\n  x\n  y\n"), printed);
	}
}
