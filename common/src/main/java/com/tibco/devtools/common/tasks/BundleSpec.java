package com.tibco.devtools.common.tasks;

import org.apache.tools.ant.types.Path;

/**
 * A nested task element naming bundles or features: jars, project folders, or folders of them,
 * given as an Ant path ({@code location}, {@code path}, nested {@code pathelement},
 * {@code fileset} or {@code dirset}).
 */
public class BundleSpec extends Path {
    public BundleSpec() {
        // Ant hands the project in when it creates the nested element.
        super(null);
    }
}
