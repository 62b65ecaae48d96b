/*
 * Assembles an Eclipse runtime once into a static temp directory, then for each test writes a
 * build file that declares the three tasks and runs it through the Eclipse Ant runner application.
 * antRunner fails the test on a nonzero exit code and returns the result, whose output holds the
 * echo lines the tests search. feature writes a feature.xml at a given relative folder. The
 * platformConfigurator test reads the runtime's own configuration afterwards, so that state lives
 * in eclipseDir rather than in the per-test tmp.
 */
package com.tibco.devtools.builder.task.deprecated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tibco.devtools.builder.deprecated.Flattener;
import com.tibco.devtools.builder.eclipse.EclipseRuntime;

/**
 * featureSitesToPath, flattener and platformConfigurator run by Eclipse's Ant runner in a real
 * Eclipse 3.3, declared with taskdefs as users do.
 */
class EclipseTasksTest {

	/**
	 * Static so the runtime is assembled once for all tests; the platformConfigurator check reads
	 * platform.xml from here.
	 */
	@TempDir
	static File eclipseDir;
	static EclipseRuntime eclipse;

	@TempDir
	File tmp;

	@BeforeAll
	static void assemble() throws Exception {
		eclipse = EclipseRuntime.assemble(eclipseDir);
	}

	private EclipseRuntime.Result antRunner(String body) throws Exception {
		// The code source locations of FlattenerTask and Flattener put both the task classes and
		// the Flattener classes on the taskdef path.
		String classPath = "<path id=\"builder\"><pathelement location=\""
				+ new File(FlattenerTask.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				+ "\"/><pathelement location=\""
				+ new File(Flattener.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + "\"/></path>";
		String taskdefs = "";
		// Each class name comes from the task name with its first letter upper-cased, so
		// featureSitesToPath becomes FeatureSitesToPathTask.
		for (String task : new String[] { "featureSitesToPath", "flattener", "platformConfigurator" })
			taskdefs += "<taskdef name=\"" + task + "\" classname=\"com.tibco.devtools.builder.task.deprecated."
					+ Character.toUpperCase(task.charAt(0)) + task.substring(1) + "Task\" classpathref=\"builder\"/>";
		File buildFile = new File(tmp, "build.xml");
		Files.writeString(buildFile.toPath(), "<project default=\"t\">" + classPath + taskdefs + "<target name=\"t\">"
				+ body + "</target></project>");
		// The workspace goes in tmp/ws, so each test gets a fresh one.
		EclipseRuntime.Result result = eclipse.launch(new File(tmp, "ws"), "org.eclipse.ant.core.antRunner",
				"-buildfile", buildFile.getPath());
		assertEquals(0, result.exitCode(), result.output());
		return result;
	}

	private File feature(String dir, String xml) throws Exception {
		File file = new File(tmp, dir + "/feature.xml");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), xml);
		return file;
	}

	@Test
	void featureSitesToPathFindsTheSitesOfIncludedAndImportedFeatures() throws Exception {
		feature("root/inc/1.0.0/eclipse/features/inc_1.0.0", "<feature id=\"inc\" version=\"1.0.0\"/>");
		feature("root/imp/2.1.0/v1/eclipse/features/imp_2.1.0.v1", "<feature id=\"imp\" version=\"2.1.0.v1\"/>");
		// main includes inc 1.0.0 exactly and imports imp 2.0.0 with compatible match; the only
		// imp on disk is 2.1.0.v1, whose site the test expects to be found.
		File main = feature("main", "<feature id=\"main\" version=\"1.0.0\"><includes id=\"inc\" version=\"1.0.0\"/>"
				+ "<requires><import feature=\"imp\" version=\"2.0.0\" match=\"compatible\"/></requires></feature>");
		String output = antRunner("<featureSitesToPath pathid=\"sites\" sitesRootFolder=\"" + tmp + "/root\""
				+ " featureManifestLocation=\"" + main + "\"/><echo message=\"sites=${toString:sites}\"/>").output();
		assertTrue(output.contains(tmp + "/root/inc/1.0.0/eclipse"), output);
		assertTrue(output.contains(tmp + "/root/imp/2.1.0/v1/eclipse"), output);
	}

	@Test
	void flattenerGivesTheClosureOfTheFeaturesPluginsLessIgnoredOnes() throws Exception {
		File feature = feature("site/features/f_1.0.0", "<feature id=\"f\" version=\"1.0.0\">"
				+ "<plugin id=\"p.a\" version=\"1.0.0\"/></feature>");
		// p.a requires p.c and q.x; with prefixes org.eclipse and q., q.x drops out, so only p.a
		// and p.c remain.
		EclipseRuntime.bundle(new File(tmp, "site/plugins/p.a_1.0.0.jar"), "Bundle-SymbolicName", "p.a",
				"Bundle-Version", "1.0.0", "Require-Bundle", "p.c, q.x");
		for (String name : new String[] { "p.c", "q.x" })
			EclipseRuntime.bundle(new File(tmp, "site/plugins/" + name + "_1.0.0.jar"), "Bundle-SymbolicName", name,
					"Bundle-Version", "1.0.0");
		String output = antRunner("<flattener pathid=\"jars\" sitesRootFolders=\"" + tmp + "/site\" ignoredPrefixes="
				+ "\"org.eclipse,q.\" featureManifestLocation=\"" + feature + "\"/><pathconvert refid=\"jars\" "
				+ "property=\"names\" pathsep=\" \"><flattenmapper/></pathconvert><echo message=\"jars=${names}.\"/>"
				// a leading separator gives no empty prefix, which would ignore every plugin
				+ "<flattener pathid=\"jars2\" sitesRootFolders=\"" + tmp + "/site\" ignoredPrefixes=\", q.\" "
				+ "featureManifestLocation=\"" + feature + "\"/><pathconvert refid=\"jars2\" property=\"names2\" "
				+ "pathsep=\" \"><flattenmapper/></pathconvert><echo message=\"jars2=${names2}.\"/>").output();
		// The order of the two jars is not fixed, so either order passes.
		assertTrue(output.contains("jars=p.a_1.0.0.jar p.c_1.0.0.jar.") || output.contains("jars=p.c_1.0.0.jar p.a_1.0.0.jar."),
				output);
		assertTrue(output.contains("jars2=p.a_1.0.0.jar p.c_1.0.0.jar.") || output.contains("jars2=p.c_1.0.0.jar p.a_1.0.0.jar."),
				output);
	}

	@Test
	void platformConfiguratorAddsThePathsSitesToTheRunningConfiguration() throws Exception {
		File site = new File(tmp, "ext/eclipse");
		site.mkdirs();
		antRunner("<path id=\"s\"><pathelement location=\"" + site + "\"/></path><platformConfigurator pathid=\"s\"/>");
		String platform = Files.readString(new File(eclipseDir, "configuration/org.eclipse.update/platform.xml").toPath());
		// Only the part starting at the temp folder's name is checked, followed by the trailing
		// slash and closing quote.
		assertTrue(platform.contains(tmp.getName() + "/ext/eclipse/\""), platform);
	}
}
