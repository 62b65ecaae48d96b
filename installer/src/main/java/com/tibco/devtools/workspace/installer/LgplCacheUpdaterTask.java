package com.tibco.devtools.workspace.installer;

import com.tibco.devtools.workspace.installer.utils.SiteUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Looks in local TIBCO installations for suitable LGPL cache materials.
 *
 */
public class LgplCacheUpdaterTask extends Task {
    /** Where to find corresponding extension locations */
    private File m_extensionLocation;

    /** Local cache location. */
    private File m_targetCache;

    /**
     * Looks for extensions in the named location.  Caches them all if found.
     */
    public void execute() throws BuildException {
        // Validation runs before any copying, so missing or bad locations surface as a
        // BuildException with a clear message.
        validate();

        List<String> targetFeatures = new ArrayList<String> ();
        // Only this single feature id is cached.
        targetFeatures.add("com.tibco.tpcl.org.hibernate.feature");

        try {
            SiteUtilities.cacheFeaturesFromExtensionLoc(m_targetCache, m_extensionLocation, targetFeatures);
        } catch (Exception e) {
            // Any failure is wrapped so Ant reports it as a build failure.
            throw new BuildException(e);
        }
    }

    /**
     * Property from Ant detailing the location of the LGPL cache.
     * @param path
     */
    public void setLgplCache (File path) {
        // Blank or unexpanded values become null here, so validate reports them as "not
        // specified".
        m_extensionLocation = checkNullFile(path);
    }

    /**
     * Property from Ant detailing the location of the local cache.
     * @param path
     */
    public void setLocalSiteCache (File path) {
        m_targetCache = checkNullFile(path);
    }

    /**
     * Validates the parameters given to this task.
     */
    private void validate () throws BuildException {
        // Both locations must be existing directories. Nothing is created here.
        if (m_extensionLocation == null) {
            throw new BuildException("LGPL cache location (lgplcache attribute) not specified.");
        }
        if ((!m_extensionLocation.exists()) || (!m_extensionLocation.isDirectory())) {
            throw new BuildException("LGPL cache location + " + m_extensionLocation + " does not exist or is not a directory.");
        }
        if (m_targetCache == null) {
            throw new BuildException("Local site cache (localsitecache attribute) not specified.");
        }
        if ((!m_targetCache.exists()) || (!m_targetCache.isDirectory())) {
            throw new BuildException("Local site cache " + m_targetCache + " does not exist or is not a directory.");
        }
    }

    /**
     * Ensures that we think nothing is specified for this file.
     * @param file
     * @return null if nothing is specified
     */
    private File checkNullFile(File file) {
        // Any "${" anywhere counts as unexpanded, e.g. "${dir}/sub" gives null.
        if ((file != null)) {
            if (file.toString().trim().length() != 0) {
                if (file.toString().indexOf("${") < 0) { // If the property hasn't been expanded, consider it null.
                    return file;
                }
            }
        }
        return null;
    }
}
