// Stands in for the outside library com.tibco.neo, which can't be had: written from its callers.
package com.tibco.neo.model.types;

import org.osgi.framework.Version;

/**
 * A version major[.minor[.servicePack[.qualifier]]], with the OSGi syntax and ordering (missing
 * numbers are 0, the qualifier is "" when absent and sorts lowest). Backed by the OSGi Version.
 */
public class VersionNumber implements Comparable<VersionNumber>
{
    /**
     * @throws IllegalArgumentException when the text is no version
     */
    public VersionNumber(String version)
    {
        this(new Version(version));
    }

    /**
     * A null qualifier is the same as "".
     */
    public VersionNumber(int major, int minor, int servicePack, String qualifier)
    {
        this(new Version(major, minor, servicePack, qualifier));
    }

    VersionNumber(Version version)
    {
        m_version = version;
    }

    public int getMajor()
    {
        return m_version.getMajor();
    }

    public int getMinor()
    {
        return m_version.getMinor();
    }

    public int getServicePack()
    {
        return m_version.getMicro();
    }

    public String getQualifier()
    {
        return m_version.getQualifier();
    }

    public int compareTo(VersionNumber other)
    {
        return m_version.compareTo(other.m_version);
    }

    public boolean equals(Object o)
    {
        return o instanceof VersionNumber && m_version.equals(((VersionNumber)o).m_version);
    }

    public int hashCode()
    {
        return m_version.hashCode();
    }

    /**
     * M.m.s, plus ".q" for a non-empty qualifier; parses back to an equal version.
     */
    public String toString()
    {
        return m_version.toString();
    }

    private final Version m_version;
}
