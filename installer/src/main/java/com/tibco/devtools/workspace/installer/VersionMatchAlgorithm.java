/*
 * Picks one versioned target from candidate choices for a constraint, with the original
 * constraints available, and can print warning messages.
 */
package com.tibco.devtools.workspace.installer;

import com.tibco.devtools.workspace.installer.standalone.VersionConstraint;
import com.tibco.devtools.workspace.installer.standalone.VersionedTarget;

import java.util.List;

public interface VersionMatchAlgorithm {
	void outputWarningMessages();
	VersionedTarget findMatch(VersionConstraint constraint, List<VersionedTarget> choices, List<VersionConstraint> originalConstraints);
}
