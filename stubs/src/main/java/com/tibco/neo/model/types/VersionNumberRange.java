// Stands in for the outside library com.tibco.neo, which can't be had: written from its callers.
package com.tibco.neo.model.types;

import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;

/**
 * A range of versions. A null high version means no upper bound.
 */
public class VersionNumberRange
{
    /**
     * Reads the OSGi range text: "[a,b]", "[a,b)", "(a,b]", "(a,b)", or a bare "a" for a and up.
     *
     * @throws IllegalArgumentException when the text is no range
     */
    public VersionNumberRange(String range)
    {
        VersionRange r = new VersionRange(range);
        Version high = r.getRight();
        m_low = new VersionNumber(r.getLeft());
        m_lowInclusive = r.getLeftType() == VersionRange.LEFT_CLOSED;
        m_high = high == null ? null : new VersionNumber(high);
        m_highInclusive = r.getRightType() == VersionRange.RIGHT_CLOSED;
    }

    /**
     * The high version, if any, is exclusive.
     */
    public VersionNumberRange(VersionNumber low, boolean lowInclusive, VersionNumber high)
    {
        m_low = low;
        m_lowInclusive = lowInclusive;
        m_high = high;
        m_highInclusive = false;
    }

    public VersionNumber getLowVersion()
    {
        return m_low;
    }

    public VersionNumber getHighVersion()
    {
        return m_high;
    }

    public boolean isLowInclusive()
    {
        return m_lowInclusive;
    }

    public boolean isHighInclusive()
    {
        return m_highInclusive;
    }

    private final VersionNumber m_low;
    private final boolean m_lowInclusive;
    private final VersionNumber m_high;
    private final boolean m_highInclusive;
}
