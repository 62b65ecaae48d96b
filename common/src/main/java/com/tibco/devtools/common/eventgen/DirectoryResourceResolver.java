/*
 * Translates "%key" strings by looking up the key in a properties file read from a base folder.
 * loadResources must succeed first; until then, or when a lookup fails, translate returns the text
 * unchanged.
 */
package com.tibco.devtools.common.eventgen;

import com.tibco.neo.component.ResourceResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class DirectoryResourceResolver implements ResourceResolver {
    private static final String PROPERTIES_SUFFIX = ".properties";
    private ResourceBundle resourceBundle;
    private File baseDir;

    public DirectoryResourceResolver(File baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Reads baseDir/<resourceName>.properties, e.g. "plugin" reads plugin.properties; on an
     * IOException such as a missing file, any bundle loaded earlier is kept.
     */
    public void loadResources(String resourceName) {
        File resourceFile = new File(baseDir, resourceName + PROPERTIES_SUFFIX);
        FileInputStream is = null;

        try {
            is = new FileInputStream(resourceFile);
            resourceBundle = new PropertyResourceBundle(is);
            is.close();
        } catch (IOException e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException x) {
                }
            }
        }
    }

    /**
     * Returns text unchanged unless resourceName is non-null, text starts with '%' and a bundle is
     * loaded; otherwise "%name" yields the value of key "name", or the original text when the key
     * is missing.
     */
    public String translate(String resourceName, String text) {
        if (resourceName == null ||
            text.length() == 0 ||
            text.charAt(0) != '%' ||
            resourceBundle == null) {
            return text;
        }
        try {
            return resourceBundle.getString(text.substring(1));
        } catch (Exception e) {
            return text;
        }
    }
}
