/*
 * Builds one shared tree of bundles, features and jars before any test, then runs each command
 * verb against it and checks the returned text with substring or regex assertions. Every test
 * calls run with the verb name followed by its flags, and gets back the text the verb printed.
 * Tests that add files, such as lib-bundle or made/, write into the same tree as the others.
 * section cuts one indented block out of a report, so a check on one package cannot match lines
 * printed for another. Only the Main test starts a separate JVM, because it needs the process exit
 * code.
 */
package com.tibco.devtools.archivist.tools.command;

import static com.tibco.devtools.archivist.tools.command.Fixtures.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.devtools.archivist.tools.Main;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One run of each verb on the bundles, features and jars of {@link Fixtures}.
 */
class VerbsTest {
    /**
     * Because the field is static, one directory serves the whole class, so the fixture built in
     * world is made once and read by every test.
     */
    @TempDir
    static Path tmp;
    static Fixtures f;
    /**
     * These hold the fixture locations as strings because the verbs take their arguments as
     * strings; impl and api each name one entry inside the bundles directory.
     */
    static String bundles, features, impl, api;

    @BeforeAll
    static void world() throws Exception {
        // Every later path resolves against the fields of this single Fixtures object, so it must
        // exist before any test runs.
        f = new Fixtures(tmp.toFile());
        bundles = f.bundles.getPath();
        features = f.features.getPath();
        impl = new File(f.bundles, "impl").getPath();
        api = new File(f.bundles, "api.jar").getPath();
    }

    @Test
    void mainStartsHelpWithoutArgumentsAndFailsOnAnAbstractVerb() throws Exception {
        // Using the running JVM's own java binary and class path lets the child process load Main
        // and everything it needs.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Merging stderr into stdout lets one read collect all the text, and reading it before
        // waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        assertTrue(out.contains("Valid commands are 'featureDependencyClosure'"), out);
        // The only argument is the verb "bundle", which the test expects to fail with exit code
        // 255 and a message naming that verb.
        p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName(), "bundle").redirectErrorStream(true).start();
        out = new String(p.getInputStream().readAllBytes());
        assertEquals(255, p.waitFor());
        assertTrue(out.contains("Unable to invoke \"bundle\""), out);
    }

    @Test
    void help() throws Exception {
        assertTrue(run("help").contains("'packageDependencies', 'verifyFeature', and 'verifyManifest'"));
        assertTrue(run("makeManifest", "help").contains("-importPackages <package1[:range1]>"));
    }

    @Test
    void find() throws Exception {
        // The expected path has its backslashes turned into slashes, because the output always
        // prints forward slashes.
        String out = run("find", "-class", "Util", "-inputs", f.root.getPath());
        assertTrue(out.contains("class com.acme.util.Util in " + new File(f.bundles, "util.jar").getPath().replace('\\', '/')), out);
        // A package query and an entry query share one run; neither match lives in util.jar, so
        // that name must not appear in the output.
        out = run("find", "-package", "com.acme.client", "-entry", "com/acme/api/Api.class", "-inputs", f.root.getPath());
        assertTrue(out.contains("package com.acme.client in "), out);
        assertTrue(out.contains("entry com/acme/api/Api.class in "), out);
        assertFalse(out.contains("util.jar"), out);
    }

    @Test
    void info() throws Exception {
        String out = run("info", "-inputs", api, new File(f.root, "client.jar").getPath());
        assertTrue(out.contains("main section {"), out);
        assertTrue(out.contains("\"Bundle-SymbolicName\" = \"com.acme.api\""), out);
        assertTrue(out.contains("entry \"com/acme/client/Client.class\""), out);
        // client's classes import the packages of its field, parameter and call types, not java.*
        String client = out.substring(out.indexOf("client.jar\" {"));
        String imports = client.substring(client.indexOf("    imports {"));
        for (String p : new String[] {"com.acme.api", "com.acme.util", "com.tibco.svc"}) {
            assertTrue(imports.contains(p), imports);
        }
        assertFalse(imports.contains("java.lang"), imports);
    }

    @Test
    void packageDependenciesOfAFolderBundleCloseTheJarOnItsClassPath() throws Exception {
        // A folder bundle whose Bundle-ClassPath names lib/impl.jar, which then gets a jar holding
        // only the com/acme/impl/ directory entry.
        File dir = f.folder(new File(f.root, "lib-bundle"), Fixtures.manifest("com.acme.lib", "1.0.0", "Bundle-ClassPath: lib/impl.jar"));
        File jar = f.jar(new File(dir, "lib/impl.jar"), null, "com/acme/impl/");
        assertTrue(section(run("packageDependencies", "-analyzedFiles", dir.getPath(), "-dependentComponents", bundles),
            "Package com.acme.api").contains("Referenced from packages:\n            com.acme.impl\n"));
        // /proc/self/fd lists this JVM's open descriptors; where it does not exist, listFiles
        // gives null, the empty array replaces it and the loop checks nothing. Canonical paths
        // resolve each descriptor link to the file it has open.
        for (File fd : Objects.requireNonNullElse(new File("/proc/self/fd").listFiles(), new File[0])) {
            assertFalse(fd.getCanonicalFile().equals(jar.getCanonicalFile()), "left open: " + fd);
        }
    }

    @Test
    void featureDependencyClosure() throws Exception {
        String out = run("featureDependencyClosure", "-analyzedFiles", new File(f.features, "impl").getPath(), "-dependentFeatures", features);
        assertTrue(out.contains("Feature com.acme.impl.feature 1.0.0 depends directly or indirectly on the following features:\n"
            + "    com.acme.api.feature 1.0.0\n    com.acme.util.feature 2.0.0\n"), out);
    }

    @Test
    void inverseFeatureDependencies() throws Exception {
        String out = run("inverseFeatureDependencies", "-analyzedFiles", new File(f.features, "util").getPath(), "-dependentFeatures", features);
        assertTrue(out.contains("Feature com.acme.util.feature 2.0.0 is depended on by the following features:\n    com.acme.api.feature 1.0.0\n"), out);
    }

    @Test
    void manifestDependencyClosure() throws Exception {
        String out = run("manifestDependencyClosure", "-analyzedFiles", impl, "-dependentComponents", bundles);
        assertTrue(out.contains("Bundle com.acme.impl 1.0.0 depends directly or indirectly on the following bundles:\n    com.acme.api 1.0.0.v1\n"), out);
        // The bundle named com.acme.missing, which the fixture does not contain, is expected in
        // the output along with the warning.
        assertTrue(out.contains("com.acme.missing") && out.contains("WARNING -- not found in bundle manifest dependencies"), out);
    }

    @Test
    void inverseManifestDependencies() throws Exception {
        String out = run("inverseManifestDependencies", "-analyzedFiles", api, "-dependentComponents", bundles);
        assertTrue(out.contains("Bundle com.acme.api 1.0.0.v1 is depended on by the following bundles:\n    com.acme.impl 1.0.0\n"), out);
    }

    @Test
    void packageDependencies() throws Exception {
        String out = run("packageDependencies", "-analyzedFiles", impl, "-dependentComponents", bundles);
        assertTrue(out.contains("Outputting impl package dependencies..."), out);
        // This local api hides the static field of the same name for the rest of the method.
        String api = section(out, "Package com.acme.api");
        assertTrue(api.contains("Referenced from packages:\n            com.acme.impl\n"), api);
        assertTrue(api.contains("Dependent package is provided by com.acme.api") && api.contains(" via bundle dependency"), api);
        assertTrue(section(out, "Package com.acme.util").contains(" via package import"), out);
        // org.lost is exported by no fixture bundle, so its block must carry the warning, while
        // java.lang is credited to the JRE.
        assertTrue(section(out, "Package org.lost").contains("WARNING: dependent package is not exported by any bundle in the dependency set"), out);
        assertTrue(section(out, "Package java.lang").contains("entirely provided by the JRE"), out);
    }

    @Test
    void makeFeature() throws Exception {
        File xml = new File(f.root, "made/feature.xml");
        xml.getParentFile().mkdirs();
        run("makeFeature", "-featureMembers", impl, "-featureDependencies", features, "-bundleDependencies", bundles,
            "-outputFile", xml.getPath(), "-id", "com.acme.made", "-version", "1.2.0");
        String out = Files.readString(xml.toPath());
        assertTrue(out.contains("id=\"com.acme.made\"") && out.contains("version=\"1.2.0\""), out);
        // members go in at major.minor.servicePack.qualifier
        assertTrue(out.matches("(?s).*<plugin[^>]*id=\"com.acme.impl\"[^>]*version=\"1.0.0.qualifier\".*"), out);
        // com.acme.api is required as a bundle, com.acme.util as a package: both features are needed
        assertTrue(out.matches("(?s).*<import feature=\"com.acme.api.feature\" version=\"1.0.0\".*"), out);
        assertTrue(out.matches("(?s).*<import feature=\"com.acme.util.feature\" version=\"2.0.0\".*"), out);
    }

    @Test
    void makeManifest() throws Exception {
        File mf = new File(f.root, "made/MANIFEST.MF");
        mf.getParentFile().mkdirs();
        // -checkSoftDependencies makes the verb log reflective calls, which is where the
        // Class.forName line comes from.
        String log = run("makeManifest", "-bundleFile", new File(f.root, "client.jar").getPath(), "-dependentComponents", bundles, "-manifestFile", mf.getPath(),
            "-name", "Client", "-symbolicName", "com.acme.client", "-version", "1.0.0", "-checkSoftDependencies");
        assertTrue(log.contains("class com.acme.client.Client contains invocation of java.lang.Class.forName"), log);
        String out = Files.readString(mf.toPath());
        assertTrue(out.contains("Bundle-SymbolicName: com.acme.client"), out);
        assertTrue(out.contains("Export-Package: com.acme.client;version=\"1.0.0\""), out);
        // a com.tibco package becomes an import, the other providers become required bundles
        assertTrue(out.contains("Import-Package: com.tibco.svc;version=\"[3.1.0,4.0.0)\""), out);
        assertTrue(out.contains("com.acme.api;bundle-version=\"[1.0.0,2.0.0)\""), out);
        assertTrue(out.contains("com.acme.util;bundle-version=\"[2.0.0,3.0.0)\""), out);
    }

    @Test
    void verifyFeature() throws Exception {
        // Both flags take several values: the feature folder together with the impl bundle, and
        // the features directory together with the bundles directory.
        String out = run("verifyFeature", "-analyzedFiles", new File(f.features, "impl").getPath(), impl, "-dependencies", features, bundles);
        assertTrue(out.contains("Verifying com.acme.impl.feature feature info against analyzed data..."), out);
        // impl imports com.acme.util, which only com.acme.util.feature holds
        String required = section(out, "the following features appear to be required but are not on the dependency list");
        assertTrue(required.contains("com.acme.util.feature, provider of required packages: \n            com.acme.util, required by bundle(s) com.acme.impl"), required);
        assertTrue(section(out, "dependency analysis sources have no providing feature").contains("org.lost, required by bundle(s) com.acme.impl"), out);
        // Nothing is expected to be reported as unneeded, so that phrase must not appear anywhere
        // in the output.
        assertFalse(out.contains("appear not to be required"), out);
    }

    @Test
    void verifyManifest() throws Exception {
        String out = run("verifyManifest", "-analyzedFiles", impl, "-dependentComponents", bundles);
        assertTrue(out.contains("Verifying impl bundle manifest against analyzed data..."), out);
        assertTrue(section(out, "the following bundle dependencies cannot be found in the provided dependency set").contains("com.acme.missing"), out);
        assertTrue(section(out, "bundle depends on the following packages, and no bundle in the dependency set exports them").contains("org.lost"), out);
        assertTrue(out.contains("com.acme.impl") && out.contains("must also be on the bundle's import-package list"), out);
        // The fixture bundles form no cycle, so any mention of cycles would be unexpected.
        assertFalse(out.contains("cycles"), out);
    }

    /** The text from the line holding start up to the next line at the same or lower indent. */
    static String section(String out, String start) {
        // Worked example: for "  Package a\n    x\n  Package b" and start "Package a", indent is
        // two spaces; "    x" starts with three spaces and is kept, "  Package b" is not, so the
        // result is "  Package a\n    x".
        int i = out.indexOf(start);
        // On failure, the message prints the whole output so the missing text can be seen.
        assertTrue(i >= 0, start + " not in\n" + out);
        int lineStart = out.lastIndexOf('\n', i) + 1;
        // Removing everything from the first non-space character leaves only the leading spaces of
        // the text before start on its line.
        String indent = out.substring(lineStart, i).replaceAll("[^ ].*", "");
        int end = out.indexOf('\n', i);
        // The block grows while the next line starts with the indent plus at least one more space;
        // an empty line or a shallower line ends it, and so does a newline that is the last
        // character.
        while (end >= 0 && end + 1 < out.length() && out.startsWith(indent + " ", end + 1)) {
            end = out.indexOf('\n', end + 1);
        }
        // With no newline after the last line kept, the block runs to the end of the output;
        // otherwise the closing newline is left out.
        return out.substring(lineStart, end < 0 ? out.length() : end);
    }
}
