package com.tibco.devtools.common.eventgen;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Jar based resource entry. This is a simple class that delegate to the underlying JarFile
 * and JarEntry objects.
 */
public class JarResourceEntry extends ResourceEntry {
    public JarResourceEntry(JarFile jarFile, JarEntry jarEntry) {
        this.jarFile = jarFile;
        this.jarEntry = jarEntry;
    }

    @Override
    public String getName() {
        return jarEntry.getName();
    }

    @Override
    public boolean isDirectory() {
        return jarEntry.isDirectory();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return jarFile.getInputStream(jarEntry);
    }

    private JarFile jarFile;
    private JarEntry jarEntry;
}
