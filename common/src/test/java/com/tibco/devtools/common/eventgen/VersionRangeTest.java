/*
 * Checks inRange on both an Import-Package and a Require-Bundle entry given the same range. Square
 * brackets include an end and round ones exclude it; a bare version such as 1.2 is only a lower
 * bound, so 99.0.0 is in range and 1.1.9 is not.
 */
package com.tibco.devtools.common.eventgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tibco.neo.model.types.VersionNumber;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The range checks of Require-Bundle (ComponentDependency) and Import-Package (ImportedPackage),
 * on ranges read from a manifest.
 */
class VersionRangeTest {

    /**
     * A space is the delimiter because ranges contain commas.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ' ', value = {
        "[1.0.0,2.0.0) 1.0.0 true",
        "[1.0.0,2.0.0) 2.0.0 false",
        "[1.0.0,2.0.0) 0.9.0 false",
        "(1.0.0,2.0.0] 1.0.0 false",
        "(1.0.0,2.0.0] 2.0.0 true",
        "1.2 1.1.9 false",
        "1.2 99.0.0 true",
    })
    void versionIsInRange(String range, String version, boolean inRange) throws Exception {
        // The symbolic name is included so parse returns a bundle, not null.
        Bundle b = ManifestMFParserTest.parse(
            "Bundle-SymbolicName: com.example.user\n"
            + "Bundle-Version: 1.0.0\n"
            + "Import-Package: com.example.api;version=\"" + range + "\"\n"
            + "Require-Bundle: com.example.provider;bundle-version=\"" + range + "\"\n");
        VersionNumber v = new VersionNumber(version);

        assertEquals(inRange, b.getImportedPackages().get(0).getData().inRange(v), "Import-Package");
        assertEquals(inRange, b.getDependencies().get(0).getData().inRange(v), "Require-Bundle");
    }
}
