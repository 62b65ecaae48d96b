/*
 * Tests that ManifestMFParser turns an OSGi manifest into a Bundle: header values, exported and
 * imported packages, required bundles and class path, with a percent-prefixed name translated
 * through a resolver. The shared parse helper reads a string with no resolver and returns
 * getBundle(); VersionRangeTest also calls it. Further cases check that writeManifest output
 * parses back to an equal bundle, that two bad values are both reported in one
 * ContainingException, and that a manifest without Bundle-SymbolicName yields null.
 */
package com.tibco.devtools.common.eventgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.model.types.VersionNumber;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestMFParserTest {

    /**
     * Lines that begin with one space continue the previous header, so Export-Package and
     * Import-Package each list two packages.
     */
    static final String MANIFEST =
        "Manifest-Version: 1.0\n"
        + "Bundle-SymbolicName: com.example.core;singleton:=true\n"
        + "Bundle-Version: 1.2.3.v2007\n"
        + "Bundle-Name: %bundleName\n"
        + "Bundle-Vendor: Example\n"
        + "Export-Package: com.example.core;version=\"1.2.0\";uses:=\"com.example.api\",\n"
        + " com.example.core.internal\n"
        + "Import-Package: com.example.api;version=\"[1.0.0,2.0.0)\",\n"
        + " com.example.opt;resolution:=optional\n"
        + "Require-Bundle: org.eclipse.core.runtime;bundle-version=\"[3.2.0,4.0.0)\"\n"
        + "Bundle-ClassPath: lib/a.jar,.\n";

    /**
     * With a null resolver, %-prefixed values are not looked up.
     */
    static Bundle parse(String manifest) throws ContainingException {
        ManifestMFParser p = new ManifestMFParser();
        p.parse(new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)), null);
        return p.getBundle();
    }

    @Test
    void readsBundleHeadersAndTranslatesThroughResolver(@TempDir Path dir) throws Exception {
        // The resolver reads OSGI-INF/l10n/bundle.properties under the given folder, so
        // Bundle-Name %bundleName becomes Example Core.
        Files.createDirectories(dir.resolve("OSGI-INF/l10n"));
        Files.writeString(dir.resolve("OSGI-INF/l10n/bundle.properties"), "bundleName=Example Core\n");
        ManifestMFParser p = new ManifestMFParser();
        p.parse(new ByteArrayInputStream(MANIFEST.getBytes(StandardCharsets.UTF_8)),
                new DirectoryResourceResolver(dir.toFile()));
        Bundle b = p.getBundle();

        assertEquals("com.example.core", b.getComponentID().toString());
        assertEquals(new VersionNumber(1, 2, 3, "v2007"), b.getVersion());
        assertEquals("Example Core", b.getName());
        assertEquals("Example", b.getVendor());
        ExportedPackage core = b.getExportedPackage("com.example.core").getData();
        // The exported version "1.2.0" is expected to equal VersionNumber("1.2").
        assertEquals(new VersionNumber("1.2"), core.getVersion());
        assertEquals("com.example.api", core.getUsesPackages().get(0));
        // A package exported without a version attribute gets 0.0.0.
        assertEquals(new VersionNumber("0.0.0"), b.getExportedPackage("com.example.core.internal").getData().getVersion());
        ImportedPackage opt = b.getImportedPackages().get(1).getData();
        assertEquals("com.example.opt", opt.getName());
        assertEquals("optional", opt.getResolution());
        BundleDependency runtime = b.getDependencies().get(0).getData();
        assertEquals("org.eclipse.core.runtime", runtime.getComponentID().toString());
        // The upper bound of [3.2.0,4.0.0) is 4.0.0 with no qualifier.
        assertEquals(new VersionNumber(4, 0, 0, null), runtime.getRangeHigh());
        // Bundle-ClassPath lib/a.jar,. gives two entries; the dot counts as one.
        assertEquals(2, b.getClassPath().size());
    }

    @Test
    void writtenManifestParsesBackToTheSameBundle() throws Exception {
        Bundle b = parse(MANIFEST);
        StringWriter out = new StringWriter();
        b.writeManifest(out);
        // The range must survive writing unchanged, brackets included; the second argument prints
        // the whole written manifest on failure.
        assertTrue(out.toString().contains("Import-Package: com.example.api;version=\"[1.0.0,2.0.0)\""), out.toString());

        Bundle again = parse(out.toString());
        // Besides Bundle equality, imports and dependencies are compared as lists, and exports by
        // count only.
        assertEquals(b, again);
        assertEquals(b.getImportedPackages(), again.getImportedPackages());
        assertEquals(b.getDependencies(), again.getDependencies());
        assertEquals(b.getExportedPackages().size(), again.getExportedPackages().size());
    }

    @Test
    void reportsEveryBadValueAndKeepsParsing() {
        // Version 1.x and the range end "two" are two separate bad values, so both are gathered as
        // children rather than parsing stopping at the first.
        ContainingException e = assertThrows(ContainingException.class, () -> parse(
            "Bundle-SymbolicName: com.example.bad\n"
            + "Bundle-Version: 1.x\n"
            + "Import-Package: com.example.api;version=\"[1.0,two)\"\n"));
        assertEquals(2, e.getChildren().size());
        String message = e.getMessage(true, true);
        // The message is expected to name the bundle as well as each bad value.
        assertTrue(message.contains("com.example.bad"), message);
        assertTrue(message.contains("invalid version \"1.x\""), message);
        assertTrue(message.contains("\"two\""), message);
    }

    @Test
    void noSymbolicNameGivesNoBundle() throws Exception {
        assertNull(parse("Manifest-Version: 1.0\nBundle-Version: 1.0.0\n"));
    }
}
