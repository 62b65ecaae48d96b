/*
 * Runs versionMatcher through real Ant from a build file written into a temp directory and checks
 * the build number it writes to a properties file. match sets up feature.xml at version
 * 1.2.3.qualifier under src/features/f and runs the task for the given feature name and tags, and
 * buildNumber reads the result back. runAnt is public and static so other test classes can drive
 * Ant the same way.
 */
package com.tibco.devtools.builder.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** versionMatcher run by real Ant from a build file. */
public class VersionMatcherTaskTest {

	@TempDir
	File tmp;

	/** Runs the target of a build file made of the given targets, after the given taskdef. */
	public static void runAnt(File dir, String taskdef, String targets, String target) throws Exception {
		// The taskdef and targets are wrapped in one project element; init must run before
		// configureProject parses the file, and a failing target surfaces as BuildException from
		// executeTarget.
		File buildFile = new File(dir, "build.xml");
		Files.writeString(buildFile.toPath(), "<project>" + taskdef + targets + "</project>");
		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget(target);
	}

	/**
	 * The manifest is always written for feature f, so passing any other name points the task at a
	 * folder that has no feature.xml.
	 */
	private void match(String feature, String tags) throws Exception {
		File features = new File(tmp, "src/features/f");
		features.mkdirs();
		Files.writeString(new File(features, "feature.xml").toPath(), "<feature id=\"f\" version=\"1.2.3.qualifier\"/>");
		runAnt(tmp, "<taskdef name=\"versionMatcher\" classname=\"com.tibco.devtools.builder.task.VersionMatcherTask\"/>",
				"<target name=\"t\"><versionMatcher featureName=\"" + feature + "\" srcDir=\"" + tmp + "/src\" tags=\""
						+ tags + "\" buildNumberProperty=\"build.number\" propertyFile=\"" + tmp + "/build.properties\"/></target>",
				"t");
	}

	private String buildNumber() throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(new File(tmp, "build.properties"))) {
			properties.load(in);
		}
		return properties.getProperty("build.number");
	}

	@Test
	void writesTheHighestBuildNumberTaggedForTheFeatureVersion() throws Exception {
		// Only f_1.2.3 tags match: 004 and 012, with the trailing slash or comma ignored.
		// f_1.2.30, f_1.2.4, g_ and xf_ are ruled out, so the highest is 012.
		match("f", "f_1.2.3.004/, f_1.2.3.012/ f_1.2.30.099 f_1.2.4.050 g_1.2.3.077 xf_1.2.3.066");
		assertEquals("012", buildNumber());
	}

	@Test
	void writesZeroWhenNoTagMatches() throws Exception {
		match("f", "f_1.2.2.005");
		assertEquals("000", buildNumber());
	}

	@Test
	void failsWithoutTheFeatureManifest() {
		BuildException e = assertThrows(BuildException.class, () -> match("missing", "f_1.2.3.001"));
		assertTrue(e.getMessage().contains("features/missing/feature.xml"), e.getMessage());
	}
}
