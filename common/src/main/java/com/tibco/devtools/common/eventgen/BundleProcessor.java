/*
 * Scans bundles, whether packed as jar files or laid out as project folders, and reports what it
 * finds to subclasses through empty callback hooks that they override. A jar's manifest is read
 * from the archive; a folder's comes from META-INF/MANIFEST.MF or else plugin.xml, after which its
 * CHANGES file and build properties decide which output folders and archives are walked. Callbacks
 * arrive as bundleStart, changesFileFound (folders only, when a CHANGES file exists),
 * manifestFound, then entriesStart/entryRecord/entriesEnd groups per scanned container, and
 * finally bundleEnd. An artifact whose manifest is missing or fails to parse produces no callbacks
 * at all.
 */
package com.tibco.devtools.common.eventgen;

import com.tibco.devtools.common.LogWrapper;
import com.tibco.neo.component.ResourceResolver;
import com.tibco.neo.model.types.ComponentID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A convenience base class for bundle processors
 */
public abstract class BundleProcessor extends ProjectProcessor {
    protected BundleProcessor(LogWrapper logger) {
        super(logger);
    }

    /**
     * Callback when a changes file is found.
     *
     * @param projectPathName - the project's pathname
     * @param changesFile     - a changes file
     */
    protected void changesFileFound(String projectPathName, BundleChangesFile changesFile) {
    }

    /**
     * Callback for starting bundle processing.
     *
     * @param bundlePathName - the entry's pathname
     */
    protected void bundleStart(String bundlePathName) {
    }

    /**
     * Callback for ending bundle processing.
     *
     * @param bundlePathName - the entry's pathname
     */
    protected void bundleEnd(String bundlePathName) {
    }

    /**
     * Callback indicating a valid bundle was found.
     *
     * @param filePathName - the entry's pathname
     * @param b            - a bundle manifest
     */
    protected void manifestFound(String filePathName, Bundle b) {
    }

    /**
     * Callback for starting processing of a set of entries.
     *
     * @param filePathName - the pathname of the entries' container
     */
    protected void entriesStart(String filePathName) {
    }

    /**
     * Callback for recording an entry.
     *
     * @param filePathName      - the pathname of the entry's container
     * @param owningComponentID - the ID of the bundle owning the entry
     * @param resourceEntry     - the entry (a file or a jar entry)
     */
    protected void entryRecord(String filePathName, ComponentID owningComponentID, ResourceEntry resourceEntry) {
    }

    /**
     * Callback for ending processing of a set of entries.
     *
     * @param filePathName - the pathname of the entries' container
     * @param entryCount   - the number of entries found
     */
    protected void entriesEnd(String filePathName, int entryCount) {
    }

    @Override
    protected void processJarArtifact(File file) {
        // Forward-slash form of the path, used both as the container name in every callback and as
        // the bundle's location URI.
        String canonPath = canonicalizePath(file.getPath());
        JarFile jarFile = null;
        try {
            Bundle bundle = null;
            // The finally block closes this jar on every exit, including the early return after a
            // manifest parse failure.
            jarFile = new JarFile(file);
            ResourceResolver resourceResolver = new JarResourceResolver(jarFile);

            // A jar with no manifest leaves bundle null, so it is skipped without any callbacks or
            // log message.
            Manifest manifest = jarFile.getManifest();
            if (manifest != null) {
                ManifestMFParser manifestParser = new ManifestMFParser();
                try {
                    manifestParser.parse(manifest, resourceResolver);
                    bundle = manifestParser.getBundle();
                } catch (Throwable t) {
                    // Any parser failure, not only I/O, becomes a warning and ends processing of
                    // this jar before bundleStart, so subclasses never see half a bundle.
                    getLogger().log(LogWrapper.WARNING, new StringBuilder("error reading").append(canonPath)
                            .append(" manifest: ")
                            .append(t.getMessage()).toString());
                    return;
                }
            }

            if (bundle != null) {
                bundle.setLocation(new File(canonPath).toURI());

                // notify the bundle start for first entry record
                bundleStart(canonPath);
                // record the bundle manifest
                manifestFound(canonPath, bundle);

                // Incremented in the loop header for every jar entry, including directory entries
                // and nested archives, even when individual entries are not recorded.
                int entryCount = 0;
                // notify the pathing entry if it is on the classpath (no subdir)
                if (inBundleClassPath(DOT, bundle.getClassPath())) {
                    entriesStart(canonPath);
                }
                for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements(); entryCount++) {
                    JarEntry je = e.nextElement();

                    if (inBundleClassPath(DOT, bundle.getClassPath())) {
                        entryRecord(canonPath, bundle.getComponentID(), new JarResourceEntry(jarFile, je));
                    }
                    // A nested archive is opened only when its exact entry name appears on the
                    // classpath, e.g. "lib/a.jar"; other archives inside the jar are reported only
                    // as plain entries.
                    if (isClasspathArchive(je.getName())) {
                        if (inBundleClassPath(new OwnedData<String>(je.getName()), bundle.getClassPath())) {
                            // The nested archive's own start/record/end group fires inside the
                            // outer group when "." is also on the classpath, so subclasses can see
                            // groups nested within each other.
                            processNestedJAR(jarFile, je, bundle.getComponentID());
                        }
                    }
                }
                if (inBundleClassPath(DOT, bundle.getClassPath())) {
                    entriesEnd(canonPath, entryCount);
                }
                bundleEnd(canonPath);
            }
        } catch (IOException e) {
            // I/O failures are logged as errors, and manifest parse failures as warnings.
            getLogger().log(LogWrapper.ERROR, new StringBuilder("error reading bundle jar file \"").append(canonPath)
                    .append("\": ").append(e).toString());
        } finally {
            // Close failures are ignored so they do not replace the result of the scan.
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    protected void processFolderArtifact(File file) {
        String canonPath = canonicalizePath(file.getPath());

        Bundle bundle = null;
        ResourceResolver resourceResolver = new DirectoryResourceResolver(file);

        // parseManifest returns null for a missing, unreadable or invalid manifest, in which case
        // the folder produces no callbacks.
        if ((bundle = parseManifest(file, canonPath, resourceResolver)) != null) {
            // notify the bundle start when manifest is parsed
            bundleStart(canonPath);

            // Runs before manifestFound, so changesFileFound is delivered between bundleStart and
            // manifestFound.
            processChangesFile(file);
            // A null result is handled below as having no build properties.
            Properties buildProps = processBuildProperties(file);
            // record the bundle manifest
            manifestFound(canonPath, bundle);

            /* which entries to scan:
             * output folders and bin.includes from the build properties, plus the classpath
             * entries ("." only when no build output has been found)
            */
            Set<String> analyzedResources = new HashSet<String>();
            // process build properties file to get more info
            if (buildProps != null) {
                // Every output.* value is taken whole as one path, e.g. "output.." = "bin/" adds
                // "bin/".
                for (Map.Entry<Object, Object> me : buildProps.entrySet()) {
                    if (((String) me.getKey()).startsWith("output.")) {
                        analyzedResources.add((String) me.getValue());
                    }
                    if (((String) me.getKey()).equals("bin.includes")) {
                        // The list is split on commas with any surrounding whitespace, e.g.
                        // "META-INF/, ., plugin.xml" gives three items; "." is dropped here
                        // because the classpath step below decides whether the folder root is
                        // scanned.
                        String[] includes = ((String) me.getValue()).split("\\s*,\\s*");
                        for (String include : includes) {
                            if (!include.equals(".")) {
                                analyzedResources.add(include);
                            }
                        }
                    }
                }
            }
            // Measured before classpath entries are added, so "." from the classpath is skipped
            // only when build properties already supplied output locations.
            boolean hasOutput = analyzedResources.size() > 0;
            for (OwnedData<String> cpEntry : bundle.getClassPath()) {
                if (cpEntry.equals(DOT) && hasOutput) {
                    continue;
                }
                analyzedResources.add(cpEntry.getData());
            }

            // With no build data and an empty classpath, the whole project folder is scanned as
            // its own root.
            if (analyzedResources.size() == 0) {
                // bundle without classpath, make it ".";
                analyzedResources.add(".");
            }

            // A HashSet has no defined iteration order, so the order of container groups between
            // bundleStart and bundleEnd is not fixed.
            for (String entry : analyzedResources) {
                File entryFile = new File(file, entry);
                // Listed paths that do not exist, such as output folders not yet built, are
                // skipped without logging.
                if (!entryFile.exists()) {
                    continue;
                }
                String canonEntryPath = canonicalizePath(entryFile.getPath());
                // Archives inside a project folder are read directly from disk, unlike nested jars
                // in a packed bundle, which need a temporary copy.
                if (isClasspathArchive(entry)) {
                    JarFile jf = null;
                    try {
                        int entryCount = 0;
                        jf = new JarFile(entryFile);
                        Enumeration<JarEntry> e = jf.entries();

                        entriesStart(canonEntryPath);
                        while (e.hasMoreElements()) {
                            JarEntry je = e.nextElement();
                            entryRecord(canonEntryPath, bundle.getComponentID(), new JarResourceEntry(jf, je));
                            entryCount++;
                        }
                        entriesEnd(canonEntryPath, entryCount);
                    } catch (IOException e) {
                        getLogger().log(LogWrapper.ERROR, new StringBuilder("error reading jar file \"")
                                .append(entryFile).append("\": ").append(e).toString());
                    } finally {
                        if (jf != null) {
                            try {
                                jf.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    // Keeps an archive from also reaching the directory branch below.
                    continue;
                }
                // Plain files that are neither archives nor directories, e.g. "plugin.xml" from
                // bin.includes, get no callbacks.
                if (entryFile.isDirectory()) {
                    String canonBinPath = canonicalizePath(entryFile.getPath());
                    entriesStart(canonBinPath);
                    // The scanned folder is passed as its own root, so entry names are relative to
                    // it; for "bin" a class file at bin/com/A.class is named "com/A.class".
                    int entriesCount = processBinDir(entryFile, canonBinPath, entryFile, bundle.getComponentID(),
                                                     resourceResolver);
                    entriesEnd(canonBinPath, entriesCount);
                }
            }
            bundleEnd(canonPath);
        }
    }

    /**
     * True for names ending in .zip, .jar or .mar, compared case-sensitively, so "A.JAR" is not
     * treated as an archive.
     */
    private boolean isClasspathArchive(String fileName) {
        return !(!fileName.endsWith(".zip") && !fileName.endsWith(".jar") && !fileName.endsWith(".mar"));
    }

    /**
     * Loads the CHANGES file at the project root as properties; changesFileFound is still called
     * when loading or parsing fails, with whatever the object holds at that point.
     */
    private void processChangesFile(File projectRoot) {
        String canonPath = canonicalizePath(projectRoot.getPath());
        File changesFile = new File(projectRoot, "CHANGES");

        if (changesFile.exists()) {
            FileInputStream is = null;
            BundleChangesFile changes = new BundleChangesFile();
            try {
                Properties changesProps = new Properties();
                is = new FileInputStream(changesFile);
                changesProps.load(is);
                changes.parse(changesProps);
            } catch (Throwable cause) {
                getLogger().log(LogWrapper.ERROR, new StringBuilder("error reading ").append(canonPath)
                        .append(": ").append(cause).toString());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            changesFileFound(canonPath, changes);
        }
    }

    /**
     * Walks binDir recursively, calling entryRecord for every file and every subdirectory, but the
     * returned count includes only non-directory files; a bin folder holding com/ and com/A.class
     * gives two records and a count of 1.
     */
    private int processBinDir(final File rootDir,
                              final String canonRootDirPath,
                              File binDir, ComponentID componentID,
                              ResourceResolver resourceResolver) {
        int n = 0;
        // listFiles returns no defined order, so entry order within a group depends on the file
        // system.
        for (File f : binDir.listFiles()) {
            entryRecord(canonRootDirPath, componentID, new DirectoryResourceEntry(rootDir, f));
            if (f.isDirectory()) {
                n += processBinDir(rootDir, canonRootDirPath, f, componentID, resourceResolver);
            } else {
                n++;
            }
        }
        return n;
    }

    /**
     * META-INF/MANIFEST.MF wins when both exist; plugin.xml is read only when it is absent. Parse
     * problems are logged as warnings and I/O problems as errors, and each yields null.
     */
    private Bundle parseManifest(File file, String canonPath, ResourceResolver resourceResolver) {
        File manifestFile = new File(file, "META-INF/MANIFEST.MF");
        File pluginXMLFile = new File(file, "plugin.xml");

        if (manifestFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(manifestFile);
                Manifest manifest = new Manifest(fis);
                ManifestMFParser manifestParser = new ManifestMFParser();

                try {
                    manifestParser.parse(manifest, resourceResolver);
                    Bundle bundle = manifestParser.getBundle();
                    if (bundle == null) {
                        getLogger().log(LogWrapper.WARNING, new StringBuilder(canonPath)
                                .append(" manifest is not a valid OSGi bundle manifest").toString());
                        return null;
                    }

                    // Matches the jar path's setLocation so folder and jar bundles both carry a
                    // file URI of their canonical path.
                    bundle.setLocation(new File(canonPath).toURI());
                    return bundle;
                } catch (Throwable t) {
                    getLogger().log(LogWrapper.WARNING, new StringBuilder("error reading").append(canonPath)
                            .append(" manifest: ")
                            .append(t.getMessage()).toString());
                    return null;
                }
            } catch (IOException e) {
                getLogger().log(LogWrapper.ERROR, new StringBuilder(
                        "Could not produce manifest from \"")
                        .append(manifestFile).append(
                                "\": ").append(e).toString());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }
        } else if (pluginXMLFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(pluginXMLFile);
                PluginXMLParser pluginXMLParser = new PluginXMLParser();

                try {
                    pluginXMLParser.parse(fis, resourceResolver);
                    Bundle bundle = pluginXMLParser.getBundle();
                    if (bundle == null) {
                        getLogger().log(LogWrapper.WARNING, new StringBuilder(canonPath)
                                .append(" manifest is not a valid plugin.xml bundle manifest").toString());
                        return null;
                    }
                    bundle.setLocation(new File(canonPath).toURI());
                    return bundle;
                } catch (Throwable t) {
                    getLogger().log(LogWrapper.WARNING, new StringBuilder("error reading")
                            .append(canonPath).append(" plugin.xml manifest: ")
                            .append(t.getMessage()).toString());
                    return null;
                }
            } catch (IOException e) {
                getLogger().log(LogWrapper.ERROR,
                                new StringBuilder("Could not produce manifest from \"")
                                        .append(pluginXMLFile)
                                        .append("\": ").append(e).toString());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Reached when neither manifest file exists or an IOException was logged above.
        return null;
    }

    /**
     * Copies the nested archive to a temporary file, because JarFile can only open an archive on
     * disk, then reports its entries as one group under a combined path and deletes the copy.
     */
    private void processNestedJAR(JarFile jarFile, JarEntry nestedEntry, ComponentID componentID) {
        File tempFile = null;
        FileOutputStream fos = null;
        JarFile nestedJarFile = null;

        try {
            int entryCount = 0;

            InputStream is = jarFile.getInputStream(nestedEntry);
            byte[] buf = new byte[4096];
            int n;

            tempFile = File.createTempFile("archivist_", ".tmp");
            fos = new FileOutputStream(tempFile);

            // read returns -1 at end of stream, which ends the copy loop.
            while ((n = is.read(buf, 0, buf.length)) > 0) {
                fos.write(buf, 0, n);
            }

            // Closed before the copy is opened as a jar so all bytes are on disk; nulling it stops
            // the finally block from closing it a second time.
            fos.close();
            fos = null;

            nestedJarFile = new JarFile(tempFile);

            Enumeration<JarEntry> e = nestedJarFile.entries();
            // Combined name of outer jar and entry, e.g. "/repo/b.jar/lib/a.jar"; it does not name
            // a real file.
            String canonNestedJarPath = canonicalizePath(jarFile.getName()) + '/' + nestedEntry.getName();

            entriesStart(canonNestedJarPath);
            while (e.hasMoreElements()) {
                JarEntry ne = e.nextElement();
                entryRecord(canonNestedJarPath, componentID, new JarResourceEntry(nestedJarFile, ne));
                entryCount++;
            }
            entriesEnd(canonNestedJarPath, entryCount);

        } catch (IOException e) {
            getLogger().log(LogWrapper.ERROR, new StringBuilder("error creating temp nested jar file \"")
                    .append(tempFile).append("\": ").append(e).toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (nestedJarFile != null) {
                try {
                    nestedJarFile.close();
                } catch (IOException e) {
                }
            }

            // Runs after the nested jar is closed, since an open file may not be deletable on some
            // platforms; the copy is removed whether or not the scan succeeded.
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    //
    // inBundleClassPath
    //
    // "." (or an empty path) is on the classpath when the classPath is missing, empty or
    // contains ".".  Any other path is on the classpath only when the list contains it.
    //
    private static boolean inBundleClassPath(OwnedData<String> path, List<OwnedData<String>> classPath) {
        // With a classpath of ["lib/a.jar"], "." gives false and "lib/a.jar" gives true; with a
        // null classpath, "." gives true and any other path gives false.
        if ((path.equals(DOT) || path.getData().equals(""))
                && (classPath == null || classPath.size() == 0 || classPath.contains(DOT))) {
            return true;
        }
        return classPath != null && classPath.contains(path);
    }

    private static final OwnedData<String> DOT = new OwnedData<String>(".");

}
