/*
 * Runs pathCopy and pathXmlExporter through real Ant with the shared runAnt helper. Before each
 * test, in/ holds a.txt and b.jar, out/ is empty, and path holds the XML for a path p listing both
 * files in that order. The checks read the copied files or the exported XML back from the temp
 * directory.
 */
package com.tibco.devtools.builder.task.deprecated;

import static com.tibco.devtools.builder.task.VersionMatcherTaskTest.runAnt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** pathCopy and pathXmlExporter run by real Ant from a build file. */
class PathTasksTest {

	/**
	 * The taskdefs name no class path, so the task classes must already be on the test's own class
	 * path.
	 */
	private static final String TASKDEFS = "<taskdef name=\"pathCopy\" classname=\"com.tibco.devtools.builder.task.deprecated.PathCopyTask\"/>"
			+ "<taskdef name=\"pathXmlExporter\" classname=\"com.tibco.devtools.builder.task.deprecated.PathXmlExporterTask\"/>";

	@TempDir
	File tmp;
	String path;

	@BeforeEach
	void files() throws Exception {
		new File(tmp, "in").mkdirs();
		new File(tmp, "out").mkdirs();
		Files.writeString(new File(tmp, "in/a.txt").toPath(), "a");
		Files.writeString(new File(tmp, "in/b.jar").toPath(), "b");
		path = "<path id=\"p\"><pathelement location=\"" + tmp + "/in/a.txt\"/><pathelement location=\"" + tmp
				+ "/in/b.jar\"/></path>";
	}

	@Test
	void pathCopyMapsTheBaseNameAndKeepsUnmappedNames() throws Exception {
		// The glob mapper renames b.jar to c.jar; a.txt matches no rule and is copied under its
		// own name.
		runAnt(tmp, TASKDEFS, "<target name=\"t\">" + path + "<pathCopy pathid=\"p\" dir=\"" + tmp
				+ "/out\"><mapper type=\"glob\" from=\"b*\" to=\"c*\"/></pathCopy></target>", "t");
		assertEquals("a", Files.readString(new File(tmp, "out/a.txt").toPath()));
		assertEquals("b", Files.readString(new File(tmp, "out/c.jar").toPath()));
	}

	@Test
	void pathCopyRejectsAMapperWithSeveralTargets() {
		// The composite mapper gives two names for a.txt, identity and x-prefixed, which the task
		// rejects.
		BuildException e = assertThrows(BuildException.class, () -> runAnt(tmp, TASKDEFS, "<target name=\"t\">" + path
				+ "<pathCopy pathid=\"p\" dir=\"" + tmp + "/out\"><mapper><identitymapper/>"
				+ "<globmapper from=\"*\" to=\"x*\"/></mapper></pathCopy></target>", "t"));
		assertTrue(e.getMessage().startsWith("Invalid mapping for file name:a.txt"), e.getMessage());
	}

	@Test
	void pathXmlExporterWritesFullEntriesOrMappedOnes() throws Exception {
		// Without a mapper each entry is the full path; the flatten mapper keeps only base names;
		// both keep the path's order.
		runAnt(tmp, TASKDEFS, "<target name=\"t\">" + path + "<pathXmlExporter pathid=\"p\" out=\"" + tmp
				+ "/full.xml\"/><pathXmlExporter pathid=\"p\" out=\"" + tmp
				+ "/flat.xml\"><mapper type=\"flatten\"/></pathXmlExporter></target>", "t");
		assertTrue(Files.readString(new File(tmp, "full.xml").toPath()).endsWith("<plugins><plugin name=\"" + tmp
				+ "/in/a.txt\"/><plugin name=\"" + tmp + "/in/b.jar\"/></plugins>"));
		assertTrue(Files.readString(new File(tmp, "flat.xml").toPath())
				.endsWith("<plugins><plugin name=\"a.txt\"/><plugin name=\"b.jar\"/></plugins>"));
	}
}
