/*
 * Runs the five mergeru Ant tasks the way a user's build does: a build.xml that taskdefs them is
 * written into the temp folder and run through Ant's Project. Each test lays out features, plug-in
 * folders and jars with write and jar, runs one target, then checks the results with read, sorted
 * and exists, all relative to dir. The tasks hand work on through files: generateFeatureXML writes
 * feature.xml and feature.xml.tmp into the mergedru folder, and the later tasks here are given
 * those files as input.
 */
package com.tibco.devtools.mergeru;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each task as a user's build file does: taskdef'd in a build.xml run by Ant. */
class MergeruTasksTest {
	@TempDir
	File dir;

	/**
	 * Every build file defines all five tasks, so any target in any test can use any of them.
	 */
	private static final String TASKDEFS = "<taskdef name='generateFeatureXML' classname='com.tibco.devtools.mergeru.GenerateFeatureXMLTask'/>"
			+ "<taskdef name='mergeFeatures' classname='com.tibco.devtools.mergeru.MergeFeaturesTask'/>"
			+ "<taskdef name='mergePlugins' classname='com.tibco.devtools.mergeru.MergePluginsTask'/>"
			+ "<taskdef name='adjustGeneratedJar' classname='com.tibco.devtools.mergeru.AdjustGeneratedJarTask'/>"
			+ "<taskdef name='deleteOthersDir' classname='com.tibco.devtools.mergeru.DeleteOthersDirTask'/>";

	/**
	 * Writes a fresh build.xml on each call, replacing the previous one, then runs only the named
	 * target. The targets argument holds the target elements to place after the taskdefs.
	 */
	private void ant(String target, String targets) throws IOException {
		File build = write("build.xml", "<project>" + TASKDEFS + targets + "</project>");
		Project project = new Project();
		project.init();
		// surefire's basedir system property would otherwise win over the build file's folder
		project.setBasedir(dir.getAbsolutePath());
		// Top-level taskdefs run while the file is configured, so the tasks exist before
		// executeTarget. A failing task throws Ant's unchecked BuildException, which fails the
		// test.
		ProjectHelper.configureProject(project, build);
		project.executeTarget(target);
	}

	private File write(String path, String content) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A jar of name/content pairs. */
	private File jar(String path, String... entries) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// The entries alternate between a name and its content, so an odd count throws
			// ArrayIndexOutOfBoundsException at entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
	}

	private String read(String jar, String entry) throws IOException {
		// try-with-resources closes the zip, so later steps and the temp folder cleanup can delete
		// or replace the jar.
		try (ZipFile zip = new ZipFile(new File(dir, jar))) {
			return new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * File.list gives no fixed order, so the names are sorted before comparison. A missing folder
	 * gives null, and sort then throws.
	 */
	private List<String> sorted(String path) {
		String[] names = new File(dir, path).list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	private boolean exists(String path) {
		return new File(dir, path).exists();
	}

	@Test
	void generateFeatureXmlMergesTheImportedFeatures() throws IOException {
		write("mergedru/feature.xml.template", "<feature id='merged' version='3.0.0'><requires>"
				+ "<import feature='f.a' version='1.0.0'/><import feature='F.B' version='2.0.0'/></requires>"
				+ "<plugin id='merged.plugin' version='3.0.0' unpack='true'/></feature>");
		// f.a and f.b both import org.x, at 1.9.0 and 1.10.0, and both list p.one, at 1.0.0 and
		// 1.2.0. The template imports f.b as F.B, and the test still expects p.one 1.2.0, which
		// only f.b lists.
		write("features/f.a_1.0.0/feature.xml", "<feature id='f.a' version='1.0.0'><requires>"
				+ "<import plugin='org.x' version='1.9.0'/><import feature='base'/></requires>"
				+ "<plugin id='p.one' version='1.0.0'/><plugin id='p.two' version='2.0.0' unpack='true'/></feature>");
		write("features/f.b_2.0.0/feature.xml", "<feature id='f.b' version='2.0.0'><requires>"
				+ "<import plugin='org.x' version='1.10.0'/></requires><plugin id='p.one' version='1.2.0'/></feature>");
		// f.c is not imported by the template, so it must not show up in any output.
		write("features/f.c_1.0.0/feature.xml", "<feature id='f.c' version='1.0.0'><plugin id='p.c' version='1.0.0'/></feature>");

		ant("t", "<target name='t'><generateFeatureXML mergedru='mergedru' sourceFeaturesDir='features'"
				+ " downloadInfo='download.xml'/></target>");

		String info = read("download.xml");
		assertTrue(info.contains("<feature name=\"f.a_1.0.0\">"), info);
		assertTrue(info.contains("<plugin name=\"p.two_1.0.0\" />"), info);
		assertTrue(info.contains("<plugin name=\"p.one_2.0.0\" />"), info);
		assertFalse(info.contains("f.c"), info);
		String featureXml = read("mergedru/feature.xml");
		// 1.10.0 is expected over 1.9.0, so versions compare by number: 10 > 9, where string order
		// would pick 1.9.0. The versionless import of base is kept without a version.
		assertTrue(featureXml.contains("<import plugin=\"org.x\" version=\"1.10.0\" />"), featureXml);
		assertTrue(featureXml.contains("<import feature=\"base\" />"), featureXml);
		// The template's imports of f.a and F.B are replaced by the imports those features
		// declare.
		assertFalse(featureXml.contains("1.9.0") || featureXml.contains("f.a"), featureXml);
		assertTrue(featureXml.contains("merged.plugin"), featureXml);
		// The .tmp file lists the constituent plug-ins at their highest versions, keeping unpack,
		// instead of the template's own merged.plugin.
		String tmp = read("mergedru/feature.xml.tmp");
		assertTrue(tmp.contains("<import plugin=\"org.x\" version=\"1.10.0\" />"), tmp);
		assertTrue(tmp.contains("<plugin id=\"p.one\" version=\"1.2.0\" />"), tmp);
		assertTrue(tmp.contains("<plugin id=\"p.two\" version=\"2.0.0\" unpack=\"true\" />"), tmp);
		assertFalse(tmp.contains("1.0.0\" />") || tmp.contains("merged.plugin"), tmp);
	}

	@Test
	void mergeFeaturesCopiesListedPluginsAndReplacesTheFeatureXml() throws IOException {
		String tmp = "<feature id='merged' version='3.0.0'><plugin id='p.one' version='1.2.0'/>"
				+ "<plugin id='p.two' version='2.0.0' unpack='true'/><plugin id='p.three' version='3.0.0' unpack='true'/></feature>";
		// The plug-in list comes from feature.xml.tmp. p.one_1.0.0.jar is not listed, and
		// stale.jar sits in the destination to show that the plugins folder is emptied first.
		write("mergedru/feature.xml.tmp", tmp);
		jar("source/p.one_1.2.0.jar", "a.txt", "one");
		jar("source/p.one_1.0.0.jar", "a.txt", "old");
		jar("source/p.two_2.0.0.jar", "META-INF/MANIFEST.MF", "m", "b/b.txt", "two");
		write("source/p.three_3.0.0/c.txt", "three");
		jar("site/features/merged_3.0.0.jar", "feature.xml", "<old/>", "feature.properties", "p");
		write("site/plugins/stale.jar", "x");
		write("installed/features/merged_3.0.0/feature.xml", "<old/>");

		// The same merge is run twice: with toUnpack true into site, whose feature is a jar, and
		// with toUnpack false into installed, whose feature is a folder.
		ant("t", "<target name='t'>"
				+ "<mergeFeatures mergedru='mergedru' sourcePluginsDir='source' destPluginsDir='site' toUnpack='true'/>"
				+ "<mergeFeatures mergedru='mergedru' sourcePluginsDir='source' destPluginsDir='installed' toUnpack='false'/>"
				+ "</target>");

		// With toUnpack true, p.two (unpack='true') is extracted to a folder and p.one stays a
		// jar. p.three is already a folder in the source and is copied as one. stale.jar and the
		// unlisted p.one 1.0.0 are absent.
		assertEquals(Arrays.asList("p.one_1.2.0.jar", "p.three_3.0.0", "p.two_2.0.0"), sorted("site/plugins"));
		assertEquals("two", read("site/plugins/p.two_2.0.0/b/b.txt"));
		assertEquals("three", read("site/plugins/p.three_3.0.0/c.txt"));
		// Only feature.xml inside the feature jar is replaced; its other entries, such as
		// feature.properties, are kept.
		assertEquals(tmp, read("site/features/merged_3.0.0.jar", "feature.xml"));
		assertEquals("p", read("site/features/merged_3.0.0.jar", "feature.properties"));
		// With toUnpack false, p.two stays packed, but p.three still arrives as the folder it is
		// in the source.
		assertEquals(Arrays.asList("p.one_1.2.0.jar", "p.three_3.0.0", "p.two_2.0.0.jar"), sorted("installed/plugins"));
		assertEquals(tmp, read("installed/features/merged_3.0.0/feature.xml"));
	}

	@Test
	void mergePluginsUnzipsEveryListedJarAndWritesTheBndFile() throws IOException {
		write("mergedru/feature.xml.tmp", "<feature id='merged' version='3.0.0'><plugin id='p.one' version='1.2.0'/>"
				+ "<plugin id='p.two' version='2.0.0' unpack='true'/></feature>");
		// p.one is a plain jar, and p.two is a folder holding a nested lib.jar and a loose
		// plugin.xml. The classes of both jars are expected in classes, but files that are not
		// jars are not.
		jar("source/p.one_1.2.0.jar", "META-INF/MANIFEST.MF", "one", "com/one/A.class", "A");
		jar("source/p.two_2.0.0/lib.jar", "META-INF/MANIFEST.MF", "two", "com/two/B.class", "B");
		write("source/p.two_2.0.0/plugin.xml", "<plugin/>");
		write("template.bnd", "Export-Package: com.*");

		ant("t", "<target name='t'><mergePlugins sourceDir='source' destDir='classes' properFeatureXML='mergedru/feature.xml.tmp'"
				+ " bndFile='template.bnd' artifacts='.' pluginName='merged_plugin_3.0.0.v2008_01'/></target>");

		assertEquals("A", read("classes/com/one/A.class"));
		assertEquals("B", read("classes/com/two/B.class"));
		assertFalse(exists("classes/plugin.xml"));
		// The bnd file is the template followed by headers derived from pluginName.
		// 'merged_plugin_3.0.0.v2008_01' splits at the underscore before the version, giving
		// symbolic name merged_plugin and version 3.0.0.v2008_01, rather than at its first or last
		// underscore.
		assertEquals("Export-Package: com.*\nBundle-SymbolicName: merged_plugin\nBundle-Version: 3.0.0.v2008_01\nPrivate-Package: *",
				read("bnd.bnd"));
	}

	@Test
	void adjustGeneratedJarRenamesTheBndJarAndUnpacksIt() throws IOException {
		// unpack is written 'TRUE' in upper case, and the first run is expected to unpack, so the
		// test expects the value to be read without regard to case.
		write("mergedru/feature.xml", "<feature id='merged' version='3.0.0'><plugin id='merged.plugin' version='3.0.0' unpack='TRUE'/></feature>");
		jar("generated/merged.jar", "META-INF/MANIFEST.MF", "Bundle-SymbolicName: merged.plugin\n", "com/one/A.class", "A");
		write("plugins/stale.jar", "x");
		String task = "<adjustGeneratedJar sourceJarDir='generated' destDir='plugins' pluginName='merged.plugin_3.0.0' mergedru='mergedru'";

		// With toUnpack true, the generated jar is renamed to the plug-in name and extracted as a
		// folder, and stale.jar is removed.
		ant("t", "<target name='t'>" + task + " toUnpack='true'/></target><target name='packed'>" + task + "/></target>");
		assertEquals(Arrays.asList("merged.plugin_3.0.0"), sorted("plugins"));
		assertEquals("A", read("plugins/merged.plugin_3.0.0/com/one/A.class"));
		assertTrue(exists("plugins/merged.plugin_3.0.0/META-INF/MANIFEST.MF"));

		// The second run leaves out toUnpack and expects a single jar, so the folder from the
		// first run must be removed too.
		ant("packed", "<target name='t'/><target name='packed'>" + task + "/></target>");
		assertEquals(Arrays.asList("merged.plugin_3.0.0.jar"), sorted("plugins"));
		assertEquals("A", read("plugins/merged.plugin_3.0.0.jar", "com/one/A.class"));
	}

	@Test
	void deleteOthersDirKeepsOnlyTheExcludedDir() throws IOException {
		write("root/a/keep/x.txt", "x");
		write("root/a/b.txt", "b");
		write("root/c/d.txt", "d");
		write("root/e.txt", "e");
		write("gone/f/g.txt", "g");

		// In root, only a and its keep folder survive, because a is on the path to a folder named
		// keep. The gone folder has no keep, so it is expected to vanish entirely.
		ant("t", "<target name='t'><deleteOthersDir rootDir='root' excludeDir='keep'/>"
				+ "<deleteOthersDir rootDir='gone' excludeDir='keep'/></target>");

		assertEquals(Arrays.asList("a"), sorted("root"));
		assertEquals(Arrays.asList("keep"), sorted("root/a"));
		assertEquals("x", read("root/a/keep/x.txt"));
		assertFalse(exists("gone"));
	}
}
