/*
 * Tests that PluginXMLParser reads an Eclipse plugin.xml into a Bundle. Each case supplies only
 * the opening plugin element; parse appends a shared tail of requires, runtime and extension
 * elements plus the closing tag, parses with no resolver and returns getBundle(). Cases cover
 * attribute mapping, version ranges from match rules, an invalid id, a missing version, and a
 * plugin element with no id, which gives null.
 */
package com.tibco.devtools.common.eventgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.model.types.VersionNumber;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PluginXMLParserTest {

    /**
     * No test asserts anything about the extension element.
     */
    static final String REQUIRES_AND_RUNTIME =
        "  <requires>\n"
        + "    <import plugin=\"org.eclipse.core.runtime\" version=\"3.2.0\"/>\n"
        + "    <import plugin=\"com.example.exact\" version=\"1.0.0\" match=\"perfect\"/>\n"
        + "  </requires>\n"
        + "  <runtime><library name=\"core.jar\"><export name=\"*\"/></library></runtime>\n"
        + "  <extension point=\"org.eclipse.ui.views\"><view id=\"v\"/></extension>\n"
        + "</plugin>\n";

    /**
     * pluginStart must open the plugin element and leave it open, since the tail closes it.
     */
    static Bundle parse(String pluginStart) throws ContainingException {
        PluginXMLParser p = new PluginXMLParser();
        p.parse(new ByteArrayInputStream((pluginStart + REQUIRES_AND_RUNTIME).getBytes(StandardCharsets.UTF_8)), null);
        return p.getBundle();
    }

    @Test
    void readsPluginRequiresAndRuntime() throws Exception {
        Bundle b = parse("<?xml version=\"1.0\"?>\n<plugin id=\"com.example.old\" version=\"1.5.0\""
                         + " name=\"Old\" provider-name=\"Example\" class=\"com.example.Old\">\n");

        assertEquals("com.example.old", b.getComponentID().toString());
        assertEquals(new VersionNumber(1, 5, 0, null), b.getVersion());
        assertEquals("Old", b.getName());
        assertEquals("Example", b.getVendor());
        BundleDependency runtime = b.getDependencies().get(0).getData();
        assertEquals("org.eclipse.core.runtime", runtime.getComponentID().toString());
        // An import with no match attribute, version 3.2.0, is expected to allow up to 4.0.0.
        assertEquals(new VersionNumber(4, 0, 0, null), runtime.getRangeHigh());
        BundleDependency exact = b.getDependencies().get(1).getData();
        // match="perfect" is expected to give a range whose two ends are equal and inclusive, so
        // only 1.0.0 fits.
        assertTrue(exact.isHighInclusive());
        assertEquals(exact.getRangeLow(), exact.getRangeHigh());
        // The library name, not its nested export element, becomes the class path entry.
        assertEquals("core.jar", b.getClassPath().get(0).getData());
    }

    @Test
    void badPluginIdIsReported() {
        ContainingException e = assertThrows(ContainingException.class,
            () -> parse("<plugin id=\"not valid\" version=\"1.0.0\">\n"));
        // The id contains a space, which the parser rejects as a component id.
        assertTrue(e.getMessage(true, true).contains("invalid component id \"not valid\""));
    }

    @Test
    void missingVersionIsReportedAndNoPluginGivesNoBundle() throws Exception {
        ContainingException e = assertThrows(ContainingException.class,
            () -> parse("<plugin id=\"com.example.old\">\n"));
        assertTrue(e.getMessage(true, true).contains("missing attribute \"version\""));
        // With no id the parse completes without error and gives no bundle, even though version is
        // absent too.
        assertNull(parse("<plugin name=\"nameless\">\n"));
    }
}
