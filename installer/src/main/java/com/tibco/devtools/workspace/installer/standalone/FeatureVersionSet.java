package com.tibco.devtools.workspace.installer.standalone;

import java.util.List;

/**
 * This is meant to be used to store the versions of a particular feature
 * that are known during the calulation.
 *
 */
public class FeatureVersionSet {
    /**
     * The list is stored as passed in, not copied, so the caller and this object share it.
     */
    public FeatureVersionSet(String id, List<VersionInfo> availableVersions) {
        m_featureId = id;
        m_availableVersions = availableVersions;
    }

    public String getIdentifier() {
        return m_featureId;
    }

    /**
     * Returns the stored list itself, so changes to it are seen here.
     */
    public List<VersionInfo> getAvailableVersions() {
        return m_availableVersions;
    }

    private String m_featureId;
    private List<VersionInfo> m_availableVersions;
}
