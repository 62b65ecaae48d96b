package com.tibco.devtools.common.eventgen;

/**
 * A dependency on a PDE release unit (such as a plugin or feature).
 */
public class ReleaseUnitDependency extends ComponentDependency
{
	/**
	 * Returns true if the dependency is to a feature.
	 */
	public boolean isFeatureDependency() {
		return featureDependency;
	}

	/**
	 * Sets whether the dependency is to a feature.
	 */
	public void setFeatureDependency(boolean featureDependency) {
		this.featureDependency = featureDependency;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (! (o instanceof ReleaseUnitDependency)) {
			return false;
		} else if (super.equals(o) && ((ReleaseUnitDependency) o).isFeatureDependency() == featureDependency) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// 1231 and 1237 are the values Boolean.hashCode uses. This keeps hashCode consistent with
		// equals.
		return super.hashCode() ^ (featureDependency ? 1231 : 1237);
	}

	/**
	 * A new dependency points to a feature until it is set otherwise.
	 */
	private boolean featureDependency = true;
}
