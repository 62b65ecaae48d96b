/*
 * End-to-end tests for the version tool's help, update, sweep and bump verbs. Each test writes
 * feature and plug-in projects (feature.xml or MANIFEST.MF, build.properties, CHANGES) into a
 * fresh temp folder, launches Main in a child JVM through run, and then reads the files back to
 * check versions, ranges and counters. The field dir is the only shared state. The helpers write,
 * read, bundle, feature and bumpProject all resolve relative paths against it, so they work only
 * after JUnit has injected it.
 */
package com.tibco.devtools.versionupdater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each verb as a user does: Main in its own JVM, on projects written under a temp folder. */
class MainTest {
	/**
	 * JUnit injects a new empty folder for each test, so projects left by one test never leak into
	 * another.
	 */
	@TempDir
	Path dir;

	/** Runs Main with args, checks its exit status and returns what it printed. */
	static String run(int status, String... args) throws Exception {
		// The child uses the same java binary and class path as the test run, so Main and its
		// dependencies resolve as they do here.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		cmd.addAll(List.of(args));
		// Stderr is merged into stdout, so warnings and errors are part of the returned text.
		// Reading all of it before waitFor keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), UTF_8);
		// The captured output is the failure message, so a wrong exit status shows what Main
		// printed.
		assertEquals(status, p.waitFor(), out);
		return out;
	}

	void write(String rel, String text) throws IOException {
		Path f = dir.resolve(rel);
		// Parent folders are created first, because nested paths such as ws/p/META-INF/MANIFEST.MF
		// start in an empty folder.
		Files.createDirectories(f.getParent());
		Files.writeString(f, text);
	}

	String read(String rel) throws IOException {
		return Files.readString(dir.resolve(rel));
	}

	/** A plug-in project named as its folder: manifest ending with the extra headers, build.properties and CHANGES. */
	void bundle(String path, String version, String headers, String changes) throws IOException {
		// The symbolic name is the last path segment, so "ws/p" gives p. Extra headers follow
		// Bundle-Version, which makes them the manifest's last headers, and each must end with a
		// newline.
		write(path + "/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: "
				+ Path.of(path).getFileName() + "\nBundle-Version: " + version + "\n" + headers);
		// A folder counts as a project only with this file; deleting it turns a bundle into a
		// non-project.
		write(path + "/build.properties", "bin.includes = META-INF/\n");
		write(path + "/CHANGES", changes);
	}

	/** Feature project f listing the given plug-ins as id:version. */
	void feature(String root, String version, String changes, String... plugins) throws IOException {
		// Every feature gets id f and label F, which the assertions search for.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feature id=\"f\" label=\"F\" version=\""
				+ version + "\">\n");
		// Each spec is split at the colon, so "a:1.2.3.qualifier" yields id a and version
		// 1.2.3.qualifier. A spec without a colon throws ArrayIndexOutOfBoundsException.
		for (String p : plugins)
			sb.append("   <plugin id=\"").append(p.split(":")[0]).append("\" download-size=\"0\" install-size=\"0\" version=\"")
					.append(p.split(":")[1]).append("\"/>\n");
		write(root + "/feature.xml", sb.append("</feature>\n").toString());
		write(root + "/build.properties", "bin.includes = feature.xml\n");
		// A null argument leaves the feature without a CHANGES file, as bumpProject needs.
		if (changes != null)
			write(root + "/CHANGES", changes);
	}

	@Test
	void helpAndUnknownVerb() throws Exception {
		// With no arguments Main prints the verb list and exits 0.
		assertTrue(run(0).contains("Valid commands are 'help', 'sweep', and 'update'"));
		assertTrue(run(0, "update", "help").contains("-analyzedFiles <file1>...<fileN>"));
		// An unknown verb exits with status 255.
		assertTrue(run(255, "nope").contains("No command named \"nope\""));
	}

	@Test
	void updateRewritesFeatureAndManifest() throws Exception {
		feature("ws/f", "2.0.0.qualifier", "PreviousVersion: 2.0.0\n", "p:1.9.0.qualifier");
		// Export-Package is the last header, and its new version is longer than the old one.
		bundle("ws/p", "1.9.0.qualifier", "Export-Package: com.x.a;version=\"1.9.0\",com.x.a.internal,com.x.a.util\n",
				"PreviousVersion: 1.9.0\nNewFunctionalityChanges: 1\n");
		// The files are captured first so the -infoOnly run can be checked to leave them
		// byte-for-byte unchanged.
		String manifest = read("ws/p/META-INF/MANIFEST.MF"), featureXml = read("ws/f/feature.xml");

		assertTrue(run(0, "update", "-analyzedFiles", dir.resolve("ws").toString(), "-infoOnly")
				.contains("Bundle p version changing from 1.9.0.qualifier to 1.10.0.qualifier"));
		assertEquals(manifest, read("ws/p/META-INF/MANIFEST.MF"));
		assertEquals(featureXml, read("ws/f/feature.xml"));

		// One new-functionality change takes p from 1.9.0 to 1.10.0 as a minor step. Member f then
		// moves from 2.0.0 to 2.1.0, and its plugin entry is rewritten too.
		run(0, "update", "-analyzedFiles", dir.resolve("ws").toString());
		assertTrue(read("ws/f/feature.xml").contains("id=\"f\" label=\"F\" version=\"2.1.0.qualifier\""));
		assertTrue(read("ws/f/feature.xml").contains("install-size=\"0\" version=\"1.10.0.qualifier\""));
		// Unversioned exports get the new version as well, and the grown header is rewrapped with
		// continuation lines that start with a space.
		assertTrue(read("ws/p/META-INF/MANIFEST.MF").endsWith("Bundle-Version: 1.10.0.qualifier\n"
				+ "Export-Package: com.x.a;version=\"1.10.0\",\n com.x.a.internal;version=\"1.10.0\",\n com.x.a.util;version=\"1.10.0\"\n"));
	}

	@Test
	void updateStepsVersionsByCounters() throws Exception {
		feature("ws/f", "3.1.0.qualifier", "PreviousVersion: 3.1.0\nAddBundleChanges: 1\n",
				"a:1.2.3.qualifier", "b:1.2.3.qualifier", "c:0.1.0", "d:1.0.0", "e:1.0.0");
		// Here the single incompatible change wins over two new-functionality changes, which leads
		// to 2.0.0.
		bundle("ws/a", "1.2.3.qualifier", "", "PreviousVersion: 1.2.3\nIncompatibleChanges: 1\nNewFunctionalityChanges: 2\n");
		// Four bug fixes still make a single micro step: 1.2.3 becomes 1.2.4.
		bundle("ws/b", "1.2.3.qualifier", "", "PreviousVersion: 1.2.3\nBugFixChanges: 4\n");
		// With PreviousVersion 0.0.0 and one bug fix, c is expected to move from 0.1.0 to
		// 1.0.0.qualifier.
		bundle("ws/c", "0.1.0", "", "PreviousVersion: 0.0.0\nBugFixChanges: 1\n");
		// No counters and an unchanged version leave d at 1.0.0.
		bundle("ws/d", "1.0.0", "", "PreviousVersion: 1.0.0\n");
		bundle("ws/e", "1.0.0", "", "PreviousVersion: 1.0.0\nBugFixChanges: 1\n");
		Files.delete(dir.resolve("ws/e/build.properties"));

		String out = run(0, "update", "-analyzedFiles", dir.resolve("ws").toString());
		assertTrue(read("ws/a/META-INF/MANIFEST.MF").contains("Bundle-Version: 2.0.0.qualifier\n"));
		assertTrue(read("ws/b/META-INF/MANIFEST.MF").contains("Bundle-Version: 1.2.4.qualifier\n"));
		assertTrue(read("ws/c/META-INF/MANIFEST.MF").contains("Bundle-Version: 1.0.0.qualifier\n"));
		assertTrue(read("ws/d/META-INF/MANIFEST.MF").contains("Bundle-Version: 1.0.0\n"));
		// Without build.properties e is no project, so the feature warns and e keeps its version.
		assertTrue(read("ws/e/META-INF/MANIFEST.MF").contains("Bundle-Version: 1.0.0\n"));
		// The stray quote after e is part of the expected message text.
		assertTrue(out.contains("WARNING: member bundle e\" cannot be found"), out);
		// An incompatible member outweighs the added bundle: the feature takes a major step.
		assertTrue(read("ws/f/feature.xml").contains("label=\"F\" version=\"4.0.0.qualifier\""));
	}

	@Test
	void sweepResetsCounters() throws Exception {
		// The feature is already past its recorded previous version, and its own AddBundleChanges
		// counter is set.
		feature("ws/f", "2.1.0.qualifier", "PreviousVersion: 2.0.0\nAddBundleChanges: 1\n", "p:1.10.0.qualifier");
		bundle("ws/p", "1.10.0.qualifier", "", "PreviousVersion: 1.9.0\nBugFixChanges: 2\n");
		bundle("ws/q", "1.0.0", "", "PreviousVersion: 1.0.0\n");
		String unchanged = read("ws/q/CHANGES");

		// Sweep records each changed project's current version as PreviousVersion and writes all
		// its counters back as zero.
		run(0, "sweep", "-analyzedFiles", dir.resolve("ws").toString());
		assertTrue(read("ws/p/CHANGES").contains("PreviousVersion: 1.10.0.qualifier\n"));
		assertTrue(read("ws/p/CHANGES").contains("IncompatibleChanges: 0\nNewFunctionalityChanges: 0\nBugFixChanges: 0\n"));
		assertTrue(read("ws/f/CHANGES").contains("PreviousVersion: 2.1.0.qualifier\n"));
		assertTrue(read("ws/f/CHANGES").contains("RemoveBundleChanges: 0\nAddBundleChanges: 0\n"));
		// Project q has no counters and its version equals PreviousVersion, so its CHANGES file
		// must stay untouched.
		assertEquals(unchanged, read("ws/q/CHANGES"));
	}

	@Test
	void sweepResetsFeatureRaisedOnlyByMembers() throws Exception {
		// As update leaves a feature raised by a member alone: its own counters are all zero.
		feature("ws/f", "1.3.0.qualifier", "PreviousVersion: 1.2.0\n");
		run(0, "sweep", "-analyzedFiles", dir.resolve("ws").toString());
		assertTrue(read("ws/f/CHANGES").contains("PreviousVersion: 1.3.0.qualifier\n"));
	}

	@Test
	void sweepKeepsPluginNamedAsFeature() throws Exception {
		// A branding plug-in f with the feature's ID and version, reached a second time through ws/../ws/f.
		feature("ws/feat", "1.0.0.qualifier", "PreviousVersion: 0.9.0\nAddBundleChanges: 1\n");
		bundle("ws/f", "1.0.0.qualifier", "", "PreviousVersion: 0.9.0\nBugFixChanges: 1\n");
		// The split counts occurrences of the clearing message. Two are expected, one for feat and
		// one for plug-in f, even though f is named twice on the command line.
		String out = run(0, "sweep", "-analyzedFiles", dir.resolve("ws").toString(), dir.resolve("ws/../ws/f").toString());
		assertTrue(read("ws/f/CHANGES").contains("PreviousVersion: 1.0.0.qualifier\n"));
		assertEquals(2, out.split("Clearing changes file").length - 1, out);
	}

	/** A project for bump: feature f with plug-ins a (exporting com.x.a) and b (requiring a and importing the package). */
	void bumpProject(String aVersion, String bRange, String bImportRange) throws IOException {
		// Plug-in b has no qualifier, and the feature gets no CHANGES file because bump does not
		// read one.
		feature("prj/features/f", "1.0.0.qualifier", null, "a:" + aVersion + ".qualifier", "b:1.0.0");
		// The non-ASCII Bundle-Name checks that bump rewrites the manifest without damaging other
		// text.
		write("prj/plugins/a/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-Name: Caf\u00e9\nBundle-SymbolicName: a\n"
				+ "Bundle-Version: " + aVersion + ".qualifier\nExport-Package: com.x.a;version=\"" + aVersion + "\"\n");
		write("prj/plugins/b/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: b\nBundle-Version: 1.0.0\n"
				+ "Require-Bundle: a;bundle-version=\"" + bRange + "\"\nImport-Package: com.x.a;version=\"" + bImportRange + "\"\n");
	}

	@Test
	void bumpMovesVersionsAndRanges() throws Exception {
		bumpProject("1.9.0", "[1.9.0,2.0.0)", "[1.9.0,2.0.0)");
		// The manifest is UTF-8: a package named with a non-ASCII letter is found and moved too.
		write("prj/plugins/a/META-INF/MANIFEST.MF", read("prj/plugins/a/META-INF/MANIFEST.MF").replace("\"\n", "\",com.x.caf\u00e9;version=\"1.9.0\"\n"));
		// Bump type 2 is a minor step: a goes from 1.9.0 to 1.10.0, f from 1.0.0 to 1.1.0, and b
		// from 1.0.0 to 1.1.0.
		run(0, "bump", "-projectDir", dir.resolve("prj").toString(), "-bumpType", "2");

		assertTrue(read("prj/features/f/feature.xml").contains("label=\"F\" version=\"1.1.0.qualifier\""));
		assertTrue(read("prj/features/f/feature.xml").contains("<plugin id=\"a\" download-size=\"0\" install-size=\"0\" version=\"1.10.0.qualifier\""));
		assertEquals("Manifest-Version: 1.0\nBundle-Name: Caf\u00e9\nBundle-SymbolicName: a\nBundle-Version: 1.10.0.qualifier\n"
				+ "Export-Package: com.x.a;version=\"1.10.0\",com.x.caf\u00e9;version=\"1.10.0\"\n", read("prj/plugins/a/META-INF/MANIFEST.MF"));
		// The low bounds in b follow a to 1.10.0. The high bound 2.0.0 stays, because a minor step
		// does not reach it.
		assertEquals("Manifest-Version: 1.0\nBundle-SymbolicName: b\nBundle-Version: 1.1.0\n"
				+ "Require-Bundle: a;bundle-version=\"[1.10.0,2.0.0)\"\nImport-Package: com.x.a;version=\"[1.10.0,2.0.0)\"\n",
				read("prj/plugins/b/META-INF/MANIFEST.MF"));
	}

	@Test
	void bumpRangeRules() throws Exception {
		// A major step: the low bound that matched the old version and any high bound it reaches move; a
		// low bound that did not match stays, with a warning.
		bumpProject("1.9.0", "[1.9.0,2.0.0)", "[1.5.0,2.0.0)");
		// Bump type 1 takes a from 1.9.0 to 2.0.0. That reaches the high bound 2.0.0, so the bound
		// moves to 3.0.0.
		String out = run(0, "bump", "-projectDir", dir.resolve("prj").toString(), "-bumpType", "1");
		assertTrue(read("prj/plugins/b/META-INF/MANIFEST.MF").contains("Require-Bundle: a;bundle-version=\"[2.0.0,3.0.0)\"\n"
				+ "Import-Package: com.x.a;version=\"[1.5.0,3.0.0)\"\n"));
		assertTrue(out.contains("WARNING: The low version in b[Import-Package:com.x.a;version=\"[1.5.0,2.0.0)\"]"), out);

		// Service packs step in hundreds, hotfixes by one.
		run(0, "bump", "-projectDir", dir.resolve("prj").toString(), "-bumpType", "4");
		run(0, "bump", "-projectDir", dir.resolve("prj").toString(), "-bumpType", "3");
		// Together the runs with types 4 and 3 take a and f from 2.0.0 to 2.0.100.
		assertTrue(read("prj/plugins/a/META-INF/MANIFEST.MF").contains("Bundle-Version: 2.0.100.qualifier\n"));
		assertTrue(read("prj/features/f/feature.xml").contains("label=\"F\" version=\"2.0.100.qualifier\""));
	}

	@Test
	void bumpMovesDynamicImports() throws Exception {
		bumpProject("1.9.0", "[1.9.0,2.0.0)", "[1.9.0,2.0.0)");
		// DynamicImport-Package is appended as the manifest's last header.
		write("prj/plugins/b/META-INF/MANIFEST.MF", read("prj/plugins/b/META-INF/MANIFEST.MF") + "DynamicImport-Package: com.x.a;version=\"[1.9.0,2.0.0)\"\n");
		run(0, "bump", "-projectDir", dir.resolve("prj").toString(), "-bumpType", "1");
		assertTrue(read("prj/plugins/b/META-INF/MANIFEST.MF").endsWith("Import-Package: com.x.a;version=\"[2.0.0,3.0.0)\"\n"
				+ "DynamicImport-Package: com.x.a;version=\"[2.0.0,3.0.0)\"\n"));
	}

	@Test
	void bumpFaultsOnBadRangeOrType() throws Exception {
		// The high bound 2.1.0 is not the next major version after 1.9.0, so bump must fault.
		bumpProject("1.9.0", "[1.9.0,2.1.0)", "[1.9.0,2.0.0)");
		byte[] a = Files.readAllBytes(dir.resolve("prj/plugins/a/META-INF/MANIFEST.MF"));
		assertTrue(run(255, "bump", "-projectDir", dir.resolve("prj").toString(), "-bumpType", "2")
				.contains("The high version in b[Require-Bundle:a;bundle-version=\"[1.9.0,2.1.0)\"] is against best practices, please change to 2.0.0"));
		// Nothing is written when a range is bad.
		assertArrayEquals(a, Files.readAllBytes(dir.resolve("prj/plugins/a/META-INF/MANIFEST.MF")));
		// The feature keeps its version as well, so a faulting bump leaves every file as it was.
		assertTrue(read("prj/features/f/feature.xml").contains("version=\"1.0.0.qualifier\""));
		// Type 5 is rejected, ending with the same 255 status as a bad range.
		assertTrue(run(255, "bump", "-projectDir", dir.resolve("prj").toString(), "-bumpType", "5").contains("Invalid bump type: 5"));
	}
}
