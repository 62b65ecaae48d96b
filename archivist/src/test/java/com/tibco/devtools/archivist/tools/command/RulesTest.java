/*
 * Tests the analysis rules beneath the verbs, some by calling class-file and command methods
 * directly and others by running a verb through Fixtures.run and searching its text. Each test
 * gets its own temporary folder. Tests that need the standard world build a new Fixtures in that
 * folder, sometimes adding extra jars before the analysis. Cycle and mismatch checks search the
 * text that VerbsTest.section returns for a given heading.
 */
package com.tibco.devtools.archivist.tools.command;

import static com.tibco.devtools.archivist.tools.command.Fixtures.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.devtools.archivist.classfile.ClassFile;
import com.tibco.devtools.archivist.classfile.ClassFileFactory;
import com.tibco.devtools.archivist.classfile.SignatureParser;
import com.tibco.devtools.common.eventgen.Bundle;
import com.tibco.devtools.common.eventgen.DirectoryResourceEntry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules under the verbs: class-file scan, package-provider choice, cycle and membership checks.
 */
class RulesTest {
    /**
     * The field is not static, so each test gets a fresh folder.
     */
    @TempDir
    Path tmp;

    @Test
    void classFileScanFindsClassEntriesAndDescriptorOnlyTypes() throws Exception {
        File classes = tmp.resolve("classes").toFile();
        // The source holds each kind of reference the scan must find: a lambda calling UUID, a
        // generic field type, array and parameter types, and a reference to the class itself.
        Fixtures.compile(classes, "p/Scan", "package p; public class Scan {"
            + " java.util.function.Supplier<Object> s = () -> java.util.UUID.randomUUID();"
            + " public java.net.URI[] uris(java.time.Instant when) { return null; }"
            + " Object self() { return new Scan(); } }");
        // The class file is read straight from the compiled folder through DirectoryResourceEntry,
        // with no bundle around it.
        ClassFile cf = ClassFileFactory.INSTANCE.getClassFile(new DirectoryResourceEntry(classes, new File(classes, "p/Scan.class")));
        assertEquals("p.Scan", cf.getFullClassName());
        assertEquals("java.lang.Object", cf.getFullSuperclassName());
        // A TreeSet keeps the references sorted, so the failure messages are easy to read.
        Set<String> refs = new TreeSet<>(cf.getClassRefs());
        // UUID is a class entry, Instant and URI appear only in descriptors, Scan itself is left out
        for (String ref : new String[] {"java.util.UUID", "java.util.function.Supplier", "java.time.Instant", "java.net.URI"}) {
            assertTrue(refs.contains(ref), ref + " in " + refs);
        }
        assertFalse(refs.contains("p.Scan"), refs.toString());
        // java.lang.Object has no superclass: its superclass index is 0
        Files.write(tmp.resolve("Object.class"), Object.class.getResourceAsStream("Object.class").readAllBytes());
        cf = ClassFileFactory.INSTANCE.getClassFile(new DirectoryResourceEntry(tmp.toFile(), tmp.resolve("Object.class").toFile()));
        assertEquals("java.lang.Object", cf.getFullClassName());
        assertNull(cf.getFullSuperclassName());
        List<String> out = new ArrayList<>();
        // A method descriptor with no closing parenthesis and no return type is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new SignatureParser(out, "(Ljava/lang/String;").parseMethod());
    }

    @Test
    void packageProvidersKeepLatestOrAllAndFollowReexports() throws Exception {
        Fixtures f = new Fixtures(tmp.toFile());
        // A second util jar at bundle version 2.0.1 exports the same package version, 2.0.0, so
        // com.acme.util now has two providers.
        f.jar(new File(f.bundles, "util-201.jar"), Fixtures.manifest("com.acme.util", "2.0.1", "Export-Package: com.acme.util;version=\"2.0.0\""), "com/acme/util/");
        // facade.jar holds no classes and reexports com.acme.api, which makes it a provider of
        // that package as well.
        f.jar(new File(f.bundles, "facade.jar"), Fixtures.manifest("com.acme.facade", "1.0.0", "Require-Bundle: com.acme.api;visibility:=reexport"));
        BundleCommand cmd = new VerifyManifestCommand(Fixtures.logger());
        List<File> sources = List.of(f.bundles);
        // With the true flag the map holds only com.acme.util 2.0.1; the map built below from
        // loadBundleMap with false holds both versions.
        assertEquals("[com.acme.util 2.0.1]", ids(cmd.loadPackageProviderMap(sources, true).get("com.acme.util")));
        Map<String, Set<Bundle>> all = cmd.loadPackageProviderMap(cmd.loadBundleMap(sources, false));
        assertEquals("[com.acme.util 2.0.0, com.acme.util 2.0.1]", ids(all.get("com.acme.util")));
        // facade is listed beside api.jar because it reexports the bundle it requires.
        assertEquals("[com.acme.api 1.0.0.v1, com.acme.facade 1.0.0]", ids(all.get("com.acme.api")));

        // makeManifest requires the newest exporter; a ranged -importPackages entry and a folder bundle are taken as given
        File client = f.folder(tmp.resolve("client").toFile(), "Manifest-Version: 1.0\n", "com/acme/client/");
        File mf = tmp.resolve("MANIFEST.MF").toFile();
        run("makeManifest", "-bundleFile", client.getPath(), "-dependentComponents", f.bundles.getPath(), "-manifestFile", mf.getPath(),
            "-name", "Client", "-symbolicName", "com.acme.client", "-version", "1.0.0", "-importPackages", "com.acme.api:[1.0.0,2.0.0)");
        String out = Files.readString(mf.toPath());
        assertTrue(out.contains("Export-Package: com.acme.client;version=\"1.0.0\""), out);
        // Of the two util exporters the range starts at the newer one, 2.0.1, and runs up to
        // 3.0.0.
        assertTrue(out.contains("com.acme.util;bundle-version=\"[2.0.1,3.0.0)\""), out);
        assertTrue(out.contains("com.acme.api;version=\"[1.0.0,2.0.0)\""), out);
        // com.acme.api, given with a range in -importPackages, is imported as a package and not
        // required as a bundle.
        assertFalse(out.contains("com.acme.api;bundle-version"), out);
    }

    @Test
    void verifyManifestReportsCyclesAndVersionMismatches() throws Exception {
        Fixtures f = new Fixtures(tmp.toFile());
        File dir = tmp.resolve("cycle").toFile();
        // a requires b and c, b requires a and c, and c requires a, so three distinct cycles pass
        // through a; a asks for b in [2.0.0,3.0.0) while b is 1.0.0, which gives the version
        // mismatch.
        f.jar(new File(dir, "a.jar"), Fixtures.manifest("com.acme.a", "1.0.0", "Require-Bundle: com.acme.b;bundle-version=\"[2.0.0,3.0.0)\",com.acme.c"), "com/acme/api/");
        f.jar(new File(dir, "b.jar"), Fixtures.manifest("com.acme.b", "1.0.0", "Require-Bundle: com.acme.a,com.acme.c"));
        f.jar(new File(dir, "c.jar"), Fixtures.manifest("com.acme.c", "1.0.0", "Require-Bundle: com.acme.a"));
        String out = run("verifyManifest", "-analyzedFiles", new File(dir, "a.jar").getPath(), "-dependentComponents", dir.getPath());
        // every cycle is reported, each with its own path
        String cycles = VerbsTest.section(out, "the following dependency chain(s) contain cycles");
        // The closing bundle appears as com.acme.a 0.0.0 in each path; b and c name it with no
        // bundle-version.
        assertTrue(cycles.contains("com.acme.a 1.0.0 -> com.acme.b 1.0.0 -> com.acme.a 0.0.0"), out);
        assertTrue(cycles.contains("com.acme.a 1.0.0 -> com.acme.b 1.0.0 -> com.acme.c 1.0.0 -> com.acme.a 0.0.0"), out);
        assertTrue(cycles.contains("com.acme.a 1.0.0 -> com.acme.c 1.0.0 -> com.acme.a 0.0.0"), out);
        assertTrue(VerbsTest.section(out, "the following manifest dependencies had no exact match").contains("found, but version mismatch with available 1.0.0"), out);
    }

    @Test
    void verifyFeatureReportsCyclesAndMissingMembers() throws Exception {
        // one lists a plugin that no input holds and requires two and three; two requires one and
        // three; three requires one, so three cycles start at one.
        File one = Fixtures.feature(tmp.resolve("one").toFile(), "com.acme.one", "1.0.0",
            "<plugin id=\"com.acme.nothere\" version=\"1.0.0\"/><requires><import feature=\"com.acme.two\" version=\"1.0.0\"/><import feature=\"com.acme.three\" version=\"1.0.0\"/></requires>");
        File two = Fixtures.feature(tmp.resolve("two").toFile(), "com.acme.two", "1.0.0",
            "<requires><import feature=\"com.acme.one\" version=\"1.0.0\"/><import feature=\"com.acme.three\" version=\"1.0.0\"/></requires>");
        File three = Fixtures.feature(tmp.resolve("three").toFile(), "com.acme.three", "1.0.0", "<requires><import feature=\"com.acme.one\" version=\"1.0.0\"/></requires>");
        String out = run("verifyFeature", "-analyzedFiles", one.getPath(), "-dependencies", two.getPath(), three.getPath());
        String cycles = VerbsTest.section(out, "the following dependency chain(s) contain cycles");
        assertTrue(cycles.contains("com.acme.one 1.0.0 -> com.acme.two 1.0.0 -> com.acme.one 1.0.0"), out);
        assertTrue(cycles.contains("com.acme.one 1.0.0 -> com.acme.two 1.0.0 -> com.acme.three 1.0.0 -> com.acme.one 1.0.0"), out);
        assertTrue(cycles.contains("com.acme.one 1.0.0 -> com.acme.three 1.0.0 -> com.acme.one 1.0.0"), out);
        assertTrue(out.contains("feature member \"com.acme.nothere\" cannot be found"), out);
        // A missing member also stops further analysis of the feature, as this final line states.
        assertTrue(out.contains("THIS FEATURE CANNOT BE ANALYZED UNTIL ALL MISSING AND INVALID MEMBERS HAVE BEEN RESOLVED"), out);
    }

    @Test
    void makeFeatureNeedsNoFeatureForItsOwnMembers() throws Exception {
        Fixtures f = new Fixtures(tmp.toFile());
        File xml = tmp.resolve("feature.xml").toFile();
        // impl requires the member api, which the api feature holds, and imports the member util, which no given feature holds
        String out = run("makeFeature", "-featureMembers", new File(f.bundles, "impl").getPath(), new File(f.bundles, "api.jar").getPath(),
            new File(f.bundles, "util.jar").getPath(), "-featureDependencies", new File(f.features, "api").getPath(),
            "-bundleDependencies", f.bundles.getPath(), "-outputFile", xml.getPath());
        // The analysis finishes without any "cannot find any release unit" message for a member's
        // dependency.
        assertFalse(out.contains("cannot find any release unit"), out);
        String made = Files.readString(xml.toPath());
        // The made feature lists its plugins and contains no import element at all.
        assertTrue(made.contains("<plugin") && !made.contains("<import"), made);
    }

    /**
     * Turns bundles into sorted "id version" strings, so a set compares as one string whatever its
     * iteration order.
     */
    private static String ids(Set<Bundle> bundles) {
        Set<String> ids = new TreeSet<>();
        for (Bundle b : bundles) {
            ids.add(b.getComponentID() + " " + b.getVersion());
        }
        return ids.toString();
    }
}
