/*
 * Loads localized strings from a properties entry inside a jar and uses them to replace values of
 * the form %key. loadResources must run first: until it finds the entry, resourceBundle stays null
 * and translate returns every value unchanged, while each later successful load replaces the
 * earlier bundle.
 */
package com.tibco.devtools.common.eventgen;

import com.tibco.neo.component.ResourceResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarResourceResolver implements ResourceResolver {
    private static final String PROPERTIES_SUFFIX = ".properties";

    private JarFile jarFile;

    private ResourceBundle resourceBundle;

    public JarResourceResolver(JarFile jarFile) {
        this.jarFile = jarFile;
    }

    /**
     * Looks up the entry baseName plus ".properties", so "plugin" reads "plugin.properties"; a
     * missing entry or a read failure leaves resourceBundle as it was.
     */
    public void loadResources(String baseName) {
        JarEntry je = jarFile.getJarEntry(baseName+PROPERTIES_SUFFIX);
        if (je != null) {
            InputStream is = null;
            try {
                is = jarFile.getInputStream(je);
                resourceBundle = new PropertyResourceBundle(is);
                is.close();
            } catch (IOException ex) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException subex) {
                    }
                }
            }
        }
    }

    public String translate(String baseName, String value) {
        // Only a non-empty value starting with '%' is translated, using the key without the '%':
        // "%pluginName" becomes the bundle's "pluginName" string. A missing key throws inside the
        // try, so the value is returned as given. baseName is only checked for null and does not
        // choose the bundle.
        if (baseName != null && value.length() > 0 && value.charAt(0) == '%' && resourceBundle != null) {
            try {
                value = resourceBundle.getString(value.substring(1));
            } catch (Exception ex) {
                // value unchanged
            }
        }
        return value;
    }
}
