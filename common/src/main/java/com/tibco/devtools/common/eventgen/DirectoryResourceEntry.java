package com.tibco.devtools.common.eventgen;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File based resource entry. This is a simple class that delegate to the underlying File
 * object.
 */
public class DirectoryResourceEntry extends ResourceEntry {
    public DirectoryResourceEntry(File rootDir, File fileEntry) {
        // fileEntry must lie under rootDir. The +1 skips the separator after the root, so root
        // "/p/bin" and entry "/p/bin/a/B.class" give "a/B.class".
        name = fileEntry.getPath().substring(rootDir.getPath().length() + 1).replace('\\', '/');
        this.fileEntry = fileEntry;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDirectory() {
        return fileEntry.isDirectory();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(fileEntry);
    }

    private File fileEntry;
    private String name;
}
