package com.tibco.devtools.common.eventgen;

import com.tibco.devtools.common.LogWrapper;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** This class serves as a convenience for generating bundles for
    project types whose data resides in a JAR, such as plugins, JAR
    archives, etc. */
public abstract class JarProcessor extends EventProcessor {
    /** Constructs a JarProcessor wrapping the specified {@link
        LogWrapper}. */
    protected JarProcessor(LogWrapper logger) {
        super(logger);
    }

    /** Attempts to process the jar specified by the given file in
        order to find generation records.  The jar is opened using
        {@link java.util.jar.JarFile}.  If the jar cannot be opened or
        read, an error message is logged, and the processor exits.
        Otherwise, callback methods are invoked as necessary.
        <H3>Record Detection Methods</H3>
        When the jar file is opened, {@link #jarStart} is called with
        the jar file name and jar file.  The archive's manifest, if
        any, is processed, with {@link #manifestStart} called first.
        For each key/value pair in the main section of the manifest,
        {@link #manifestRecord} is called with a {@code null} entry
        name and the appropriate key and value.  For each key/value
        pair of each non-main section of the manifest, {@link
        #manifestRecord} is called with that key/value pair and the
        name of the section.  After all manifest records have been
        processed, a call is made to {@link #manifestEnd}.  <B>All of
        the manifest-related calls are omitted when the archive does
        not have a manifest.</B> Subsequently, {@link #entriesStart}
        is called, followed by all of the jar records for the archive.
        The {@link #entryRecord} method is called for each data
        element in the jar.  If the processor gets to the end of the
        list of entries in the jar, {@link #entriesEnd} is called, and
        {@link #jarEnd} is called after that.  If the jar could not be
        opened, or an exception is thrown while the methods are being
        invoked, then no further processing will take place.  The jar
        file is always closed at the end. */
    public void process(File file) {
        // The path is canonicalized before the jar is opened, so the error log and every callback
        // name the jar by the same string, even when opening fails.
        String jarFileName = canonicalizePath(file.getPath());
        JarFile jar = null;
        try {
            // If the constructor throws, jar stays null, no callback runs at all, and the finally
            // block has nothing to close.
            jar = new JarFile(file);
            jarStart(jarFileName, jar);
            // A jar without a manifest gets a null here, and all manifest callbacks are then
            // skipped.
            Manifest m = jar.getManifest();
            if (m != null) {
                processManifest(jarFileName, m);
            }
            ResourceEntry entry;
            Enumeration e = jar.entries();
            entriesStart(jarFileName);
            int entryCount = 0;
            while (e.hasMoreElements()) {
                // Each entry holds a reference to this JarFile, which the finally block closes
                // when the method returns.
                entry = new JarResourceEntry(jar, (JarEntry)e.nextElement());
                entryRecord(jarFileName, entry);
                // Counts only entries handed to entryRecord; an empty jar reports 0 to entriesEnd.
                entryCount += 1;
            }
            entriesEnd(jarFileName, entryCount);
            jarEnd(jarFileName, jar);
        } catch (IOException ex) {
            getLogger().log(LogWrapper.ERROR, "error reading jar file \""+jarFileName+"\": "+ex);
        } finally {
            if (jar != null) {
                try {
                    // Close failures are ignored so they cannot replace the outcome of the
                    // processing above.
                    jar.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Callback methods

    /** Called when processing starts for the given jar file.  This
        method by default does nothing. */
    protected void jarStart(String jarFileName, JarFile jar) {
        // do nothing
    }

    /** Called when processing ends for the given jar file.  This is
        <B>not</B> called if an exception occurs before this method is
        called.  This method by default does nothing. */
    protected void jarEnd(String jarFileName, JarFile jar) {
        // do nothing
    }

    /** Called when processing starts for an archive's manifest.  This
        method by default does nothing. */
    protected void manifestStart(String jarFileName, Manifest manifest) {
        // do nothing
    }

    /** Called for each key-value pair in a manifest's "record".  If
        the pair belongs to the main manifest data, then {@code name}
        is {@code null}; otherwise, it is the name of the (non-main)
        manifest record to which the key-value pair belongs.  This
        method by default does nothing. */
    protected void manifestRecord(String jarFileName, Manifest manifest, String name, String key, String value) {
        // do nothing
    }

    /** Called when processing for an archive's manifest is complete.
        This is <B>not</B> called if an exception occurs before this
        method is called.  This method by default does nothing. */
    protected void manifestEnd(String jarFileName, Manifest manifest) {
        // do nothing
    }

    /** Called when processing starts for entries in a jar file.  This
        method by default does nothing. */
    protected void entriesStart(String jarFileName) {
        // do nothing
    }

    /** Called for each {@link ResourceEntry} found in the jar file.
        This method by default does nothing. */
    protected void entryRecord(String jarFileName, ResourceEntry entry) {
        // do nothing
    }

    /** Called when processing for all entries in a jar file is
        finished.  This is <B>not</B> called if an exception occurs
        before this method is called.  This method by default does
        nothing. */
    protected void entriesEnd(String jarFileName, int entryCount) {
        // do nothing
    }

    // ----------------------------------------------------------------------

    /** Processes the manifest of the archive. */
    private void processManifest(String jarFileName, Manifest manifest) {
        manifestStart(jarFileName, manifest);

        // Main attributes are reported before any named section, always with a null section name.
        Attributes attrs = manifest.getMainAttributes();
        if (attrs != null) {
            Iterator it = attrs.keySet().iterator();
            while (it.hasNext()) {
                // Keys are Attributes.Name objects; toString gives the header name, which
                // getValue(String) then looks up again.
                String key = it.next().toString();
                String value = attrs.getValue(key);
                manifestRecord(jarFileName, manifest, null, key, value);
            }
        }
        // Named sections are visited in the iteration order of this map, so callers must not rely
        // on file order.
        Map rawEntries = manifest.getEntries();
        Iterator it = rawEntries.keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            // The name comes from the key set, so its attributes are present.
            attrs = manifest.getAttributes(name);
            Iterator ait = attrs.keySet().iterator();
            while (ait.hasNext()) {
                String key = ait.next().toString();
                String value = attrs.getValue(key);
                manifestRecord(jarFileName, manifest, name, key, value);
            }
        }
        // Reached only if no manifestRecord call threw.
        manifestEnd(jarFileName, manifest);
    }

}
