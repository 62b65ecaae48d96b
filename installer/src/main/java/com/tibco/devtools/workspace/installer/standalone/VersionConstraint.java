package com.tibco.devtools.workspace.installer.standalone;

import java.util.List;

/**
 * A version range for one target id, with each end inclusive or exclusive. The constructor keeps
 * min below max, or equal to max with both ends inclusive.
 */
public class VersionConstraint implements Cloneable {
    public VersionConstraint(boolean isRequired, String targetId, VersionInfo minimum, boolean isMinimumInclusive, VersionInfo maximum, boolean isMaximumInclusive) {
        if ((targetId == null) || (targetId.length() == 0)) {
            throw new IllegalArgumentException("Target id must not be null.");
        }
        m_required = isRequired;
        m_target = targetId;
        m_minimum = minimum;
        m_minInclusive = isMinimumInclusive;
        m_maximum = maximum;
        m_maxInclusive = isMaximumInclusive;

        // When the min bound is the same as the max bound, the range is only
        // nonempty if both ends are inclusive.
        int t = minimum.compareTo(maximum);
        // For example [1.0, 1.0] is accepted, but (1.0, 1.0] and [2.0, 1.0] throw.
        if ((t > 0) || 
            ((t == 0) && ((!isMinimumInclusive) || (!isMaximumInclusive)))) {
                throw new IllegalArgumentException("Empty version constraint specified");
        }        
    }

    public void setReferenceSource(String referenceSource) {
        m_referenceSource = referenceSource;
    }

    public String getReferenceSource() {
        return m_referenceSource;
    }

    public String getTargetName() {
        return m_target;
    }

    public VersionInfo getMinimumRange() {
        return m_minimum;
    }

    public boolean isMinimumInclusive() {
        return m_minInclusive;
    }

    public VersionInfo getMaximumRange() {
        return m_maximum;
    }

    public boolean isMaximumInclusive() {
        return m_maxInclusive;
    }

    public boolean isRequired() {
        return m_required;
    }

    /**
     * Matches only the same target id with a version inside the range, applying each end's
     * inclusive flag.
     */
    public boolean isMatchForTarget(VersionedTarget target) {
        if (!m_target.equals(target.getTargetId())) {
            return false;
        }

        // Check the minimum range first
        int t = m_minimum.compareTo(target.getVersion());
        if ((t > 0) || ((t == 0) && (!(m_minInclusive)))) {
            return false;
        }

        // Check the maximum range
        t = m_maximum.compareTo(target.getVersion());
        if ((t < 0) || ((t == 0) && (!(m_maxInclusive)))) {
            return false;
        }

        // If we get here then this target satifies me
        return true;
    }

    /**
     * Given a collection of constraints create a new one that represents the
     * intersection of them.
     * @param constraints
     * @return Guaranteed to be a nonempty constraint on success or null if a
     * single can not be constructed.
     */
    public static VersionConstraint computeIntersection(List<VersionConstraint> constraints) {
        if (constraints.size() == 0) {
            // We can't satify no lists
            return null;
        }
        VersionConstraint baseline = constraints.get(0);
        // A single constraint is returned as is, keeping its reference source. The constructor
        // already made sure it is nonempty.
        if (constraints.size() == 1) {
            // Trivially just one, no need to compute
            return baseline;
        }
        // Work on a copy so no input is changed. The copy is shallow, so it shares VersionInfo
        // objects. A merged result comes from no single reference.
        VersionConstraint possibleResult = baseline.clone();
        possibleResult.m_referenceSource = UNKNOWN_SOURCE;
        for (int idx = 1; idx < constraints.size(); ++idx) {
            VersionConstraint next = constraints.get(idx);
            // Any id mismatch gives null, not a partial result.
            if (!next.getTargetName().equals(possibleResult.getTargetName())) {
                // We don't know how to resolve list for different features.
                return null;
            }

            // The result is required if any input is.
            possibleResult.m_required = possibleResult.m_required || next.isRequired();

            // Pick the narrowest min value
            int t = possibleResult.m_minimum.compareTo(next.getMinimumRange());
            // At equal minimums the exclusive end wins, so [1.0 merged with (1.0 gives (1.0.
            if ( t < 0 ) {
                possibleResult.m_minimum = next.getMinimumRange();
                possibleResult.m_minInclusive = next.isMinimumInclusive();
            }
            else if ((t == 0) && (possibleResult.m_minInclusive) && (!next.isMinimumInclusive())) {
                possibleResult.m_minInclusive = false;                
            }

            // Pick the narrowest max value
            t = possibleResult.m_maximum.compareTo(next.getMaximumRange() );
            // At equal maximums the exclusive end wins, so 2.0] merged with 2.0) gives 2.0).
            if ( t > 0 ) {
                possibleResult.m_maximum = next.getMaximumRange();
                possibleResult.m_maxInclusive = next.isMaximumInclusive();
            }
            else if ((t == 0) && (possibleResult.m_maxInclusive) && (!next.isMaximumInclusive())) {
                possibleResult.m_maxInclusive = false;                
            }
        }

        // Stays null when the bounds crossed, for example [2.0, 3.0] merged with [1.0, 1.5].
        VersionConstraint result = null;

        // When the min bound is the same as the max bound, the range is only
        // nonempty if both ends are inclusive.
        int t = possibleResult.m_minimum.compareTo(possibleResult.m_maximum);
        if ((t == 0) && (possibleResult.m_minInclusive) && (possibleResult.m_maxInclusive)) {
            result = possibleResult;
        }
        else if ((t < 0)) {
            result = possibleResult;
        }
        return result;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getTargetName());
        buf.append( isMinimumInclusive() ? " [" : "(" );
        buf.append(m_minimum.toString());
        buf.append(", ");
        buf.append(m_maximum.toString());
        buf.append( isMaximumInclusive() ? "]" : ")" );
        return buf.toString();
    }
    public VersionConstraint clone() {
        try {
            return (VersionConstraint)super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException("Clone should work on this object.", e);
        }
    }
    
    private boolean m_required;
    private String m_target;
    private VersionInfo m_minimum;
    private boolean m_minInclusive;
    private VersionInfo m_maximum;
    private boolean m_maxInclusive;
    private String m_referenceSource = UNKNOWN_SOURCE;
    private static final String UNKNOWN_SOURCE = "<<unknown>>";
}
