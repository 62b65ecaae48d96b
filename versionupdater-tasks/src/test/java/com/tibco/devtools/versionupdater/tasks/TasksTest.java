/*
 * Exercises the four Ant tasks end to end: each test writes a project tree under a JUnit temporary
 * directory, runs a target through ant and checks the rewritten files or the properties the tasks
 * set. The ant helper rewrites build.xml on every call, so one test can run several targets
 * against the same files. The projects helper lays out a feature-plus-plug-in workspace shared by
 * the update and sweep tests.
 */
package com.tibco.devtools.versionupdater.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each task in real Ant, from a build file declaring them with taskdef, on projects the tests write. */
class TasksTest {
	@TempDir
	Path dir;

	/**
	 * Missing parent directories are created first, so deep paths such as
	 * prj/plugins/p/META-INF/MANIFEST.MF need one call; an existing file is overwritten.
	 */
	void write(String rel, String text) throws IOException {
		Path f = dir.resolve(rel);
		Files.createDirectories(f.getParent());
		Files.writeString(f, text);
	}

	String read(String rel) throws IOException {
		return Files.readString(dir.resolve(rel));
	}

	/** Writes build.xml with the four taskdefs and the given target, runs the target and returns the project. */
	Project ant(String body) throws IOException {
		StringBuilder sb = new StringBuilder("<project name=\"t\">\n");
		// Each task name is the class name with its first letter lowered, e.g. BumpVersion is
		// declared as bumpVersion for class BumpVersionTask.
		for (String t : new String[] { "BumpVersion", "UpdateVersions", "SweepChanges", "Diff" })
			sb.append("  <taskdef name=\"").append(Character.toLowerCase(t.charAt(0))).append(t.substring(1))
					.append("\" classname=\"com.tibco.devtools.versionupdater.tasks.").append(t).append("Task\"/>\n");
		write("build.xml", sb.append("  <target name=\"t\">").append(body).append("</target>\n</project>\n").toString());
		Project p = new Project();
		p.init();
		// The base directory is set before configureProject so that ${basedir} and relative paths
		// in the target resolve under the temporary directory.
		p.setBasedir(dir.toString());
		ProjectHelper.configureProject(p, dir.resolve("build.xml").toFile());
		// A task failure leaves executeTarget as a BuildException, which the bump test checks for.
		p.executeTarget("t");
		return p;
	}

	/** Feature f with plug-in p 1.9.0 (exporting com.x.a), as projects with build.properties and CHANGES. */
	void projects(String root, String pChanges) throws IOException {
		write(root + "/f/feature.xml", "<feature id=\"f\" label=\"F\" version=\"2.0.0.qualifier\">\n"
				+ "  <plugin id=\"p\" download-size=\"0\" install-size=\"0\" version=\"1.9.0.qualifier\"/>\n</feature>\n");
		write(root + "/f/build.properties", "bin.includes = feature.xml\n");
		write(root + "/f/CHANGES", "PreviousVersion: 2.0.0\n");
		write(root + "/p/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: p\nBundle-Version: 1.9.0.qualifier\n"
				+ "Export-Package: com.x.a;version=\"1.9.0\"\n");
		write(root + "/p/build.properties", "bin.includes = META-INF/\n");
		write(root + "/p/CHANGES", pChanges);
	}

	@Test
	void bumpVersionTask() throws IOException {
		write("prj/features/f/feature.xml", "<feature id=\"f\" label=\"F\" version=\"1.0.0\">\n"
				+ "  <plugin id=\"p\" download-size=\"0\" install-size=\"0\" version=\"1.9.0.qualifier\"/>\n</feature>\n");
		write("prj/plugins/p/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: p\nBundle-Version: 1.9.0.qualifier\n");
		// With bumpType 4 the assertions expect the third number to rise in the feature and in the
		// plug-in it names, keeping any qualifier: 1.0.0 becomes 1.0.1 and 1.9.0.qualifier becomes
		// 1.9.1.qualifier.
		ant("<bumpVersion projectDir=\"${basedir}/prj\" bumpType=\"4\"/>");
		assertTrue(read("prj/features/f/feature.xml").contains("label=\"F\" version=\"1.0.1\""));
		assertTrue(read("prj/features/f/feature.xml").contains("install-size=\"0\" version=\"1.9.1.qualifier\""));
		assertTrue(read("prj/plugins/p/META-INF/MANIFEST.MF").endsWith("Bundle-Version: 1.9.1.qualifier\n"));
		// The command's Fault fails the build with the same message.
		assertEquals("Invalid bump type: 9",
				assertThrows(BuildException.class, () -> ant("<bumpVersion projectDir=\"${basedir}/prj\" bumpType=\"9\"/>")).getMessage());
	}

	@Test
	void updateVersionsTask() throws IOException {
		projects("ws", "PreviousVersion: 1.9.0\nIncompatibleChanges: 1\n");
		// The path lists both project directories, colon-separated. One incompatible change in p
		// should move it from 1.9.0 to 2.0.0, its exported package with it, and raise f from 2.0.0
		// to 3.0.0 though f's own CHANGES records none.
		ant("<updateVersions><analyzedFiles path=\"ws/f:ws/p\"/></updateVersions>");
		assertTrue(read("ws/f/feature.xml").contains("label=\"F\" version=\"3.0.0.qualifier\""));
		assertTrue(read("ws/f/feature.xml").contains("install-size=\"0\" version=\"2.0.0.qualifier\""));
		assertTrue(read("ws/p/META-INF/MANIFEST.MF").endsWith("Bundle-Version: 2.0.0.qualifier\nExport-Package: com.x.a;version=\"2.0.0\"\n"));
	}

	@Test
	void sweepChangesTask() throws IOException {
		projects("ws", "PreviousVersion: 1.0.0\nBugFixChanges: 3\n");
		// After the sweep p's CHANGES should take the current version as PreviousVersion and zero
		// all three counters, while f's file, holding only PreviousVersion, is expected unchanged.
		ant("<sweepChanges><analyzedFiles location=\"ws\"/></sweepChanges>");
		assertTrue(read("ws/p/CHANGES").contains("PreviousVersion: 1.9.0.qualifier\n"));
		assertTrue(read("ws/p/CHANGES").contains("IncompatibleChanges: 0\nNewFunctionalityChanges: 0\nBugFixChanges: 0\n"));
		assertEquals("PreviousVersion: 2.0.0\n", read("ws/f/CHANGES"));
	}

	@Test
	void diffTask() throws IOException {
		write("a/same.txt", "x");
		write("a/sub/changed.txt", "1");
		write("a/onlyA.txt", "");
		write("b/same.txt", "x");
		write("b/sub/changed.txt", "2");
		write("b/skip.log", "");
		// The includes pattern keeps skip.log out. Three diffs fill properties: the full report,
		// orphans only as bare paths, and two identical single files, expected to yield an empty
		// string.
		Project p = ant("<diff source=\"a\" dest=\"b\" includes=\"**/*.txt\" outputProperty=\"all\"/>"
				+ "<diff source=\"a\" dest=\"b\" includes=\"**/*.txt\" outputTypes=\"orphan\" onlyFilePath=\"true\" outputProperty=\"orphans\"/>"
				+ "<diff source=\"a/same.txt\" dest=\"b/same.txt\" outputProperty=\"files\"/>");
		String sep = System.lineSeparator();
		// Orphans are reported by absolute source path, differences by path relative to the trees,
		// each line ended by the platform separator; the identical same.txt appears in neither.
		assertEquals("orphan: " + dir.resolve("a/onlyA.txt") + sep + "different: sub/changed.txt" + sep, p.getProperty("all"));
		assertEquals(dir.resolve("a/onlyA.txt") + sep, p.getProperty("orphans"));
		assertEquals("", p.getProperty("files"));
	}
}
