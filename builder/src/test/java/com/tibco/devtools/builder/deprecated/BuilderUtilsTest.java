/*
 * Tests BuilderUtils against bundles written to a temporary folder and registered as descriptions
 * in one OSGi state. Each test adds all its bundles, resolves the state, then checks the computed
 * version text or classpath entries in order. The classpath methods read the import suppliers and
 * required bundles that resolution sets. Some assertions also call the BuilderUtils of the parent
 * package and expect the same results.
 */
package com.tibco.devtools.builder.deprecated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.internal.module.ResolverImpl;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.osgi.service.resolver.StateObjectFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

import com.tibco.devtools.builder.UnsatisfiedDependencyException;
import com.tibco.devtools.builder.eclipse.EclipseRuntime;

/** The version and class-path rules of BuilderUtils, on bundles resolved in an OSGi state. */
class BuilderUtilsTest {

	@TempDir
	File tmp;
	final State state = StateObjectFactory.defaultFactory.createState(true);
	/**
	 * Gives each description a distinct bundle id, counting up from 0 within one test instance.
	 */
	long id;

	/** A bundle folder, or a jar when the name ends with .jar, with the given manifest headers. */
	BundleDescription bundle(String location, String... headers) throws Exception {
		File file = EclipseRuntime.bundle(new File(tmp, location), headers);
		Hashtable<String, String> dictionary = new Hashtable<String, String>();
		// Headers come as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
		// at headers[i + 1].
		for (int i = 0; i < headers.length; i += 2)
			dictionary.put(headers[i], headers[i + 1]);
		dictionary.put("Bundle-ManifestVersion", "2");
		// Every bundle gets version 1.0.0, which is why the output folder of a source bundle s is
		// expected as out/s_1.0.0.
		dictionary.put("Bundle-Version", "1.0.0");
		BundleDescription description = StateObjectFactory.defaultFactory.createBundleDescription(state, dictionary,
				file.getPath(), id++);
		state.addBundle(description);
		return description;
	}

	/**
	 * Builds expected paths the same way bundle locations are built, so separators match on any
	 * platform.
	 */
	String path(String location) {
		return new File(tmp, location).getPath();
	}

	@Test
	void versionsKeepThreePartsWithoutQualifier() {
		assertEquals("1.2.3", BuilderUtils.getMajorsOnly("1.2.3.v2007"));
		// A single part parses as 1.0.0, since the missing minor and micro default to zero.
		assertEquals("1.0.0", BuilderUtils.getMajorsOnly("1"));
		assertEquals("4.5.6", BuilderUtils.getMajorsOnly(new Version(4, 5, 6, "q")));
		// a part of 1000 or more: plain digits, no grouping separator
		assertEquals("1.0.1000", BuilderUtils.getMajorsOnly("1.0.1000"));
		assertEquals("1.0.1000", com.tibco.devtools.builder.BuilderUtils.getMajorsOnly("1.0.1000.q"));
		assertThrows(IllegalArgumentException.class, () -> BuilderUtils.getMajorsOnly("1.x"));
	}

	@Test
	void classpathHasOwnEntriesThenImportSuppliersThenFragments() throws Exception {
		BundleDescription a = bundle("a", "Bundle-SymbolicName", "a", "Bundle-ClassPath", "lib/x.jar, .",
				"Import-Package", "p.b");
		bundle("b.jar", "Bundle-SymbolicName", "b", "Export-Package", "p.b");
		bundle("f.jar", "Bundle-SymbolicName", "f", "Fragment-Host", "a");
		BundleDescription source = bundle("s", "Bundle-SymbolicName", "s");
		BundleDescription unresolved = bundle("u", "Bundle-SymbolicName", "u", "Import-Package", "p.none");
		Files.writeString(new File(tmp, "s/build.properties").toPath(), "");
		// Without resolution every import stays unresolved, and the classpath methods would throw
		// UnsatisfiedDependencyException.
		state.setResolver(new ResolverImpl(null, false));
		state.resolve();

		// a contributes lib/x.jar and its own folder from ".", then b.jar as the archive supplying
		// p.b, then fragment f.jar last.
		assertEquals(List.of(path("a/lib/x.jar"), path("a"), path("b.jar"), path("f.jar")),
				BuilderUtils.getClasspathFromBundleDescription(a, new Path(path("out")), false));
		// a source bundle (with build.properties) without Bundle-ClassPath: its folder in the results
		assertEquals(List.of(path("out/s_1.0.0")),
				BuilderUtils.getClasspathFromBundleDescription(source, new Path(path("out")), false));
		// Nothing exports p.none, so u's import stays unresolved and is not the tolerated "*"
		// import.
		assertThrows(UnsatisfiedDependencyException.class,
				() -> BuilderUtils.getClasspathFromBundleDescription(unresolved, new Path(path("out")), false));
	}

	@Test
	void importCycleOfTwoFolderBundlesGivesEachOnce() throws Exception {
		BundleDescription a = bundle("a", "Bundle-SymbolicName", "a", "Bundle-ClassPath", ".", "Export-Package", "p.a",
				"Import-Package", "p.b");
		bundle("b", "Bundle-SymbolicName", "b", "Bundle-ClassPath", ".", "Export-Package", "p.b", "Import-Package", "p.a");
		state.setResolver(new ResolverImpl(null, false));
		state.resolve();

		// a adds itself and follows p.b to b. b's import of p.a points back to a, which is still
		// in the importers set and is skipped, so each appears once.
		assertEquals(List.of(path("a"), path("b")),
				BuilderUtils.getClasspathFromBundleDescription(a, new Path(path("out")), false));
		assertEquals(List.of(path("a"), path("b")), com.tibco.devtools.builder.BuilderUtils
				.getClasspathFromBundleDescription(a, new Path(path("out")), false));
	}

	@Test
	void closureWalksRequiredBundlesAndExportersOnceUsingCompiledLocations() throws Exception {
		BundleDescription main = bundle("main", "Bundle-SymbolicName", "main", "Require-Bundle", "r, c",
				"Import-Package", "p.b");
		bundle("r", "Bundle-SymbolicName", "r", "Bundle-ClassPath", "r.jar", "Require-Bundle", "b");
		bundle("c", "Bundle-SymbolicName", "c");
		bundle("b.jar", "Bundle-SymbolicName", "b", "Export-Package", "p.b");
		state.setResolver(new ResolverImpl(null, false));
		state.resolve();

		// The queue starts with r and c, then exporter b. r is computed from its folder and queues
		// b again; c comes from the map; b is added once, and its second poll is skipped by the
		// visited set.
		assertEquals(List.of(path("r/r.jar"), "/compiled/c.jar", path("b.jar")), BuilderUtils.getClasspathClosure(
				Map.of("c", List.of("/compiled/c.jar")), main, new Path(path("out")), false));
	}
}
