/*
 * Builds a small site holding a feature f that names two plugins, a jar p.a and a folder p.b whose
 * Bundle-ClassPath lists b.jar. It then runs the flattener application in an assembled Eclipse and
 * checks the destination folder and the plugin list. The same Eclipse and workspace serve a second
 * launch that leaves out -sourcePaths and must fail.
 */
package com.tibco.devtools.builder.deprecated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tibco.devtools.builder.eclipse.EclipseRuntime;

/** The flattener application, launched by its id in a real Eclipse 3.3 holding this bundle. */
class FlattenerMainTest {

	@TempDir
	File tmp;

	@Test
	void copiesTheJarsOfTheFeaturesPluginsAndListsThem() throws Exception {
		File site = new File(tmp, "site");
		File feature = new File(site, "features/f_1.0.0");
		feature.mkdirs();
		Files.writeString(new File(feature, "feature.xml").toPath(), "<feature id=\"f\" version=\"1.0.0\">"
				+ "<plugin id=\"p.a\" version=\"1.0.0.v1\"/><plugin id=\"p.b\" version=\"1.0.0\"/></feature>");
		// The qualifier v1 is dropped under -stripQualifier, so the copy is expected as
		// p.a_1.0.0.jar.
		EclipseRuntime.bundle(new File(site, "plugins/p.a_1.0.0.v1.jar"), "Bundle-SymbolicName", "p.a", "Bundle-Version",
				"1.0.0.v1");
		// A name without .jar makes a bundle folder; for it the test expects the inner b.jar, not
		// the folder, in the destination.
		EclipseRuntime.bundle(new File(site, "plugins/p.b_1.0.0"), "Bundle-SymbolicName", "p.b", "Bundle-Version",
				"1.0.0", "Bundle-ClassPath", "b.jar");
		Files.writeString(new File(site, "plugins/p.b_1.0.0/b.jar").toPath(), "b");
		File xslt = new File(tmp, "copy.xsl");
		// An identity stylesheet, so the output file shows the plugin list exactly as the
		// application built it.
		Files.writeString(xslt.toPath(), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><xsl:copy-of select=\".\"/></xsl:template></xsl:stylesheet>");
		File dest = new File(tmp, "dest");
		File output = new File(tmp, "plugins.xml");

		// target/classes is the compiled bundle under test and must hold its manifest, since it is
		// copied in as a bundle folder.
		EclipseRuntime eclipse = EclipseRuntime.assemble(new File(tmp, "eclipse"), new File("target/classes"));
		EclipseRuntime.Result result = eclipse.launch(new File(tmp, "ws"), "com.tibco.devtools.builder.flattener",
				"-flattenFeature", "f", "-version", "1.0.0", "-destinationDir", dest.getPath(), "-sourcePaths",
				site.getPath(), "-xslt", xslt.getPath(), "-output", output.getPath(), "-stripQualifier");

		// The console output is the failure message, so a failed launch shows its log.
		assertEquals(0, result.exitCode(), result.output());
		assertTrue(new File(dest, "p.a_1.0.0.jar").isFile(), result.output());
		assertEquals("b", Files.readString(new File(dest, "b.jar").toPath()));
		String plugins = Files.readString(output.toPath());
		assertTrue(plugins.contains("<plugins><plugin name=\"p.a_1.0.0.jar\"/><plugin name=\"b.jar\"/></plugins>"), plugins);

		// a failure (here a missing -sourcePaths) is a non-zero exit code
		result = eclipse.launch(new File(tmp, "ws"), "com.tibco.devtools.builder.flattener", "-flattenFeature", "f",
				"-version", "1.0.0", "-destinationDir", dest.getPath());
		assertNotEquals(0, result.exitCode(), result.output());
	}
}
