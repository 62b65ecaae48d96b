package com.tibco.devtools.common.eventgen;

import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

/**
 * Component Dependency Object
 * <p/>
 * This class provides an abstraction of a component reference, thus
 * describing the dependency of a component on a referenced component.
 */
public class ComponentDependency {
    //
    // accessors
    //

    /**
     * @return the ComponentID of the referenced component
     */
    public ComponentID getComponentID() {
        return componentID;
    }

    /**
     * @param componentID - the ComponentID of the referenced component
     */
    public void setComponentID(ComponentID componentID) {
        this.componentID = componentID;
    }

    /**
     * @return the low end of the required version range.
     */
    public VersionNumber getRangeLow() {
        return rangeLow;
    }

    /**
     * @param rangeLow - The version that establishes the low end of the required version range
     */
    public void setRangeLow(VersionNumber rangeLow) {
        this.rangeLow = rangeLow;
    }

    /**
     * @return the high end of the required version range
     */
    public VersionNumber getRangeHigh() {
        return rangeHigh;
    }

    /**
     * @param rangeHigh - The version that establishes the high end of the required version range
     */
    public void setRangeHigh(VersionNumber rangeHigh) {
        this.rangeHigh = rangeHigh;
    }

    /**
     * @return true if the low end of the reference is inclusive, false if exclusive.
     */
    public boolean isLowInclusive() {
        return lowInclusive;
    }

    /**
     * @param lowInclusive - true if the low end of the reference is inclusive, false if exclusive.
     */
    public void setLowInclusive(boolean lowInclusive) {
        this.lowInclusive = lowInclusive;
    }

    /**
     * @return true if the high end of the reference is inclusive, false if exclusive.
     */
    public boolean isHighInclusive() {
        return highInclusive;
    }

    /**
     * @param highInclusive - true if the high end of the reference is inclusive, false if exclusive.
     */
    public void setHighInclusive(boolean highInclusive) {
        this.highInclusive = highInclusive;
    }

    /**
     * Override of equals to perform semantic equality - i.e. the ComponentID, and any version numbers
     * must be equal.
     *
     * @param o - the object with which to compare
     * @return true if o is semantically equal to this object
     */
    @Override
    public boolean equals(Object o) {
        // The other object's componentID and rangeLow are dereferenced, so both must be set.
        // rangeHigh may be null, and two dependencies with null highs compare equal.
        if (o == this) {
            return true;
        }
        if (!(o instanceof ComponentDependency)) {
            return false;
        }
        if (!((ComponentDependency) o).componentID.equals(componentID)) {
            return false;
        }
        if (((ComponentDependency) o).lowInclusive != lowInclusive) {
            return false;
        }
        if (((ComponentDependency) o).highInclusive != highInclusive) {
            return false;
        }
        if (!((ComponentDependency) o).rangeLow.equals(rangeLow)) {
            return false;
        }
        if (((ComponentDependency) o).rangeHigh == null && rangeHigh == null) {
            return true;
        }
        if (rangeHigh == null || !rangeHigh.equals(((ComponentDependency) o).rangeHigh)) {
            return false;
        }
        return true;
    }

    /**
     * Compute a hash code for this object
     *
     * @return a hash code value
     */
    @Override
    public int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode uses. Because the terms are XORed, equal
        // inclusive flags cancel out; for example, both true gives 1231 ^ 1231 = 0.
        return ((componentID == null) ? 0 : componentID.hashCode()) ^
               ((rangeLow == null) ? 0 : rangeLow.hashCode()) ^
               (lowInclusive ? 1231 : 1237) ^
               ((rangeHigh == null) ? 0 : rangeHigh.hashCode()) ^
               (highInclusive ? 1231 : 1237);
    }

    /**
     * @return a string representation of this object
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(componentID);
        result.append(' ');
        result.append(versionRangeToString());
        return result.toString();
    }

    /**
     * Determines if a supplied version satisfies the range of versions that apply for this dependency object.
     *
     * @param versionNumber - the version number to be checked
     */
    public boolean inRange(VersionNumber versionNumber) {
        int res1;
        int res2;

        // rangeLow must be set. A null rangeHigh means there is no upper bound, and every version
        // at or above the low end passes that side.
        res1 = rangeLow.compareTo(versionNumber);
        res2 = rangeHigh != null ? rangeHigh.compareTo(versionNumber) : 1;
        // With the default flags, [1.0,2.0) accepts 1.0 and 1.9 and rejects 2.0.
        if (lowInclusive && res1 <= 0 || !lowInclusive && res1 < 0) {
            if (highInclusive && res2 >= 0 || !highInclusive && res2 > 0) {
                return true;
            }
        }
        return false;
    }

    protected String versionRangeToString() {
        StringBuffer result = new StringBuffer();

        // Without an upper bound, only the low version is printed, as in "1.0". Otherwise the
        // output looks like "[1.0,2.0)".
        if (rangeHigh == null) {
            return rangeLow.toString();
        }

        result.append(lowInclusive ? '[' : '(');
        result.append(rangeLow);
        result.append(',');
        result.append(rangeHigh);
        result.append(highInclusive ? ']' : ')');

        return result.toString();
    }

    private ComponentID componentID;
    private VersionNumber rangeLow;
    private VersionNumber rangeHigh;
    /**
     * By default the low end is inclusive and the high end exclusive.
     */
    private boolean lowInclusive = true;
    private boolean highInclusive = false;
}
