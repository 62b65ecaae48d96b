/*
 * Parses feature.xml text with FeatureXMLParser and checks the ReleaseUnit it yields: labels
 * translated through a ResourceResolver, URLs, includes, bundles, and the version range each
 * import match rule gives. A written feature must parse back to an equal one, including text that
 * needs XML escaping. Failures must surface as exceptions: a writer that cannot write gives an
 * IOException, while bad import versions and ill-formed XML give a ContainingException.
 */
package com.tibco.devtools.common.eventgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.neo.component.ResourceResolver;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.model.types.VersionNumber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeatureXMLParserTest {

    /**
     * The %featureName and %description values are keys looked up in feature.properties. The five
     * imports cover the default, equivalent, perfect and greaterOrEqual rules and a missing
     * version, and the data element adds no dependency.
     */
    static final String FEATURE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<feature id=\"com.example.feature\" version=\"2.1.0.qualifier\" label=\"%featureName\"\n"
        + "         provider-name=\"Example\" plugin=\"com.example.branding\">\n"
        + "  <description url=\"http://localhost/d\">%description</description>\n"
        + "  <license>Plain text</license>\n"
        + "  <url><update url=\"http://localhost/u\"/><discovery url=\"http://localhost/s\"/></url>\n"
        + "  <includes id=\"com.example.sub\" version=\"1.0.0\"/>\n"
        + "  <requires>\n"
        + "    <import plugin=\"com.example.a\" version=\"2.3.1\"/>\n"
        + "    <import plugin=\"com.example.b\" version=\"2.3.1\" match=\"equivalent\"/>\n"
        + "    <import plugin=\"com.example.c\" version=\"2.3.1\" match=\"perfect\"/>\n"
        + "    <import feature=\"com.example.d\" version=\"2.3.1\" match=\"greaterOrEqual\"/>\n"
        + "    <import plugin=\"com.example.e\"/>\n"
        + "  </requires>\n"
        + "  <plugin id=\"com.example.core\" version=\"1.2.3\" download-size=\"10\" install-size=\"20\"/>\n"
        + "  <data id=\"ignored\"/>\n"
        + "</feature>\n";

    static ReleaseUnit parse(String xml, ResourceResolver resolver) throws ContainingException {
        FeatureXMLParser p = new FeatureXMLParser();
        p.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), resolver);
        return p.getFeature();
    }

    /**
     * Dependencies are indexed in the order the imports appear in the feature.
     */
    static ReleaseUnitDependency dep(ReleaseUnit ru, int i) {
        return ru.getDependencies().get(i);
    }

    @Test
    void readsFeatureAndTranslatesThroughResolver(@TempDir Path dir) throws Exception {
        // The resolver reads this file from the folder, giving the texts checked below.
        Files.writeString(dir.resolve("feature.properties"),
                          "featureName=Example Feature\ndescription=What it does\n");
        ReleaseUnit ru = parse(FEATURE, new DirectoryResourceResolver(dir.toFile()));

        assertEquals("com.example.feature", ru.getComponentID().toString());
        // The qualifier survives as the version's fourth part.
        assertEquals(new VersionNumber(2, 1, 0, "qualifier"), ru.getVersion());
        assertEquals("Example Feature", ru.getName());
        assertEquals("Example", ru.getVendor());
        assertEquals("com.example.branding", ru.getBrandingPlugin().toString());
        assertEquals("What it does", ru.getDescriptionText());
        assertEquals("http://localhost/d", ru.getDescriptionURL());
        assertEquals("Plain text", ru.getLicenseText());
        assertEquals("http://localhost/u", ru.getUpdateURL());
        assertEquals("http://localhost/s", ru.getDiscoveryURLs().get(0));
        assertEquals("com.example.sub 1.0.0", ru.getIncludes().get(0).toString());
        assertEquals("com.example.core 1.2.3", ru.getBundles().get(0).toString());
        assertEquals(5, ru.getDependencies().size());
    }

    @Test
    void matchRulesGiveVersionRanges() throws Exception {
        // With a null resolver the translated labels are not checked.
        ReleaseUnit ru = parse(FEATURE, null);
        // compatible by default: [2.3.1, 3.0.0)
        assertEquals(new VersionNumber(3, 0, 0, null), dep(ru, 0).getRangeHigh());
        // The upper bound is exclusive, so 3.0.0 itself is outside the range.
        assertFalse(dep(ru, 0).isHighInclusive());
        // equivalent: [2.3.1, 2.4.0)
        assertEquals(new VersionNumber(2, 4, 0, null), dep(ru, 1).getRangeHigh());
        // perfect: [2.3.1, 2.3.1]
        assertEquals(dep(ru, 2).getRangeLow(), dep(ru, 2).getRangeHigh());
        // An inclusive upper bound equal to the lower one leaves 2.3.1 as the highest version in
        // range.
        assertTrue(dep(ru, 2).isHighInclusive());
        // greaterOrEqual: no upper bound; a feature import
        assertNull(dep(ru, 3).getRangeHigh());
        assertTrue(dep(ru, 3).isFeatureDependency());
        assertFalse(dep(ru, 0).isFeatureDependency());
        // no version: from 0.0.0 on
        assertEquals(new VersionNumber("0.0.0"), dep(ru, 4).getRangeLow());
        assertNull(dep(ru, 4).getRangeHigh());
    }

    @Test
    void writtenFeatureParsesBackToTheSameFeature() throws Exception {
        ReleaseUnit ru = parse(FEATURE, null);
        // the writer needs an upper bound on every dependency
        ru.getDependencies().subList(3, 5).clear();
        // Ampersands, angle brackets and quotes check that the writer escapes them and the parser
        // restores them.
        ru.setName("A & B <\"C\">");
        ru.setVendor("D & E");
        ru.setDescriptionText("x < y & z");
        StringWriter out = new StringWriter();
        ru.writeFeatureXML(out);

        ReleaseUnit again = parse(out.toString(), null);
        // The dependency, bundle and include lists and the texts are checked one by one besides
        // the unit as a whole.
        assertEquals(ru, again);
        assertEquals(ru.getDependencies(), again.getDependencies());
        assertEquals(ru.getBundles(), again.getBundles());
        assertEquals(ru.getIncludes(), again.getIncludes());
        assertEquals("A & B <\"C\">", again.getName());
        assertEquals("D & E", again.getVendor());
        assertEquals("x < y & z", again.getDescriptionText());
    }

    @Test
    void failedFlushOnCloseIsReported() throws Exception {
        // Every write fails while flush and close succeed, so the error can only come from the
        // writer methods pushing their output; it must reach the caller as an IOException rather
        // than be lost.
        Writer full = new Writer() {
            public void write(char[] c, int off, int len) throws IOException { throw new IOException("disk full"); }
            public void flush() { }
            public void close() { }
        };
        ReleaseUnit ru = parse("<feature id=\"com.example.f\" version=\"1.0.0\"/>", null);
        assertThrows(IOException.class, () -> ru.writeFeatureXML(full));
        // The manifest writer of a bundle parsed from the ManifestMFParserTest fixture gets the
        // same failing writer.
        Bundle b = ManifestMFParserTest.parse(ManifestMFParserTest.MANIFEST);
        assertThrows(IOException.class, () -> b.writeManifest(full));
    }

    @Test
    void invalidImportVersionIsReported() {
        // Each of the three imports fails on its own, so parsing goes on past the first error and
        // the exception gathers one child per import.
        ContainingException e = assertThrows(ContainingException.class, () -> parse(
            "<feature id=\"com.example.f\" version=\"1.0.0\"><requires>"
            + "<import plugin=\"com.example.a\" version=\"two\"/>"
            + "<import plugin=\"com.example.b\" version=\"1.0\" match=\"equivalent\"/>"
            + "<import plugin=\"bad id\" version=\"three\" match=\"equivalent\"/>"
            + "</requires></feature>", null));
        String message = e.getMessage(true, true);
        assertEquals(3, e.getChildren().size(), message);
        // The message quotes the offending values, the version "two" and the id "bad id".
        assertTrue(message.contains("\"two\""), message);
        assertTrue(message.contains("\"bad id\""), message);
    }

    @Test
    void malformedXmlIsReported() {
        // The plugin element is never closed, so the XML is ill-formed; the error arrives as a
        // ContainingException.
        assertThrows(ContainingException.class, () -> parse("<feature id=\"a\"><plugin></feature>", null));
    }
}
