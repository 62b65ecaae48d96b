package com.tibco.devtools.common.eventgen;

import com.tibco.devtools.common.LogWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/** An {@link EventProcessor} for projects that can be either jar
    files (e.g., libraries) or folders (e.g., normal plugin
    structure).  This class determines the type of project and makes
    calls to appropriate methods.  */
public abstract class ProjectProcessor extends EventProcessor {
    /** Constructs a ProjectProcessor wrapping the specified {@link
        LogWrapper}. */
    protected ProjectProcessor(LogWrapper logger) {
        super(logger);
    }

    /** Processes the specified File as a project; this includes two
        steps:

        <OL>

        <LI>Identification of the project type.  Determination of
        whether the project is a jar file is based on the filename
        extension of {@code ".jar"}.  The file is processed as a jar
        file if it meets this criterion; otherwise, it is processed as
        a folder.</LI>

        <LI>Calls appropriate methods to allow processing subclasses
        to process the file.  Subclasses can handle a jar file in
        {@link #processJarArtifact} and a folder in {@link
        #processFolderArtifact}.  Each of these methods can make calls
        to {@link #processBuildProperties} as necessary.</LI>

        </OL>

        <H3>Processing Methods</H3>
        If the file is a jar file, then {@link #processJarArtifact
        processJarArtifact} is called; otherwise, {@link
        #processFolderArtifact processFolderArtifact} is called. */
    public void process(File inputArtifact) {
        // The test is a case-sensitive name suffix: "lib.JAR" goes to processFolderArtifact, and a
        // directory named "x.jar" goes to processJarArtifact.
        if (inputArtifact.getName().endsWith(".jar")) {
            processJarArtifact(inputArtifact);
        } else {
            processFolderArtifact(inputArtifact);
        }
    }

    // ----------------------------------------------------------------------
    // Callback methods

    /** Called to process the project when the specified file is a jar
        file.  This method declares an abstract method that must be
        implemented by subclasses. */
    protected abstract void processJarArtifact(File inputArtifact);

    /** Called to process the project when the specified file is not a
        jar file.  This method declares an abstract method that must be
        implemented by subclasses. */
    protected abstract void processFolderArtifact(File inputArtifact);

    /** Called when the build.properties file has been processed and
        found.  This method by default does nothing. */
    protected void buildPropertiesFound(String path, Properties buildProps) {}

    /** Called once interesting project files have been scanned.  This
        method by default does nothing. */
    protected void projectResourcesFound(String path, Set<String> projectResources) {}

    // ----------------------------------------------------------------------

    /** Calls back to {@link #buildPropertiesFound} with the {@link
        Properties} result after processing.  Subclasses must decide
        whether and how to make use of the properties.  If the file
        {@code "build.properties"} is not found, then no properties
        are processed, and the method returns {@code null}. */
    protected Properties processBuildProperties(File folder) {
        // The canonical path is used in the log message, in both callbacks, and as the base for
        // makeRelative.
        String canFolderName = canonicalizePath(folder.getPath());

        File buildPropsFile = new File(folder, "build.properties");
        // Without build.properties, neither callback runs, resources are not scanned, and null is
        // returned.
        if (buildPropsFile.exists()) {
            FileInputStream in = null;
            Properties buildProps = new Properties();
            try {
                in = new FileInputStream(buildPropsFile);
                buildProps.load(in);
            } catch (Throwable ex1) {
                getLogger().log(LogWrapper.ERROR, "error reading "+canFolderName+": "+ex1);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex2) {
                    }
                }
            }

            this.buildPropertiesFound(canFolderName, buildProps);

            Set<String> foundInterestingResources = new HashSet<String>();
            // Only direct children are checked, so "about.html" matches while "sub/about.html"
            // does not.
            File[] entries = folder.listFiles();

            for (File entry: entries) {
                String relativeEntryPath = makeRelative(canFolderName, canonicalizePath(entry.getPath()));
                // The match is exact and case-sensitive against the names listed below.
                if (INTERESTING_RESOURCES.contains(relativeEntryPath)) {
                    foundInterestingResources.add(relativeEntryPath);
                }
            }

            this.projectResourcesFound(canFolderName, foundInterestingResources);

            return buildProps;
        }
        return null;
    }

    /**
     * Top-level file names that are reported through projectResourcesFound when present next to
     * build.properties.
     */
    private static Set<String> INTERESTING_RESOURCES = new HashSet<String>();
    static {
        INTERESTING_RESOURCES.add("about.ini");
        INTERESTING_RESOURCES.add("about.html");
        INTERESTING_RESOURCES.add("about.mappings");
        INTERESTING_RESOURCES.add("about.properties");
        INTERESTING_RESOURCES.add("feature.properties");
        INTERESTING_RESOURCES.add("license.txt");
        INTERESTING_RESOURCES.add("plugin.properties");
        INTERESTING_RESOURCES.add("plugin.xml");
    }
}
