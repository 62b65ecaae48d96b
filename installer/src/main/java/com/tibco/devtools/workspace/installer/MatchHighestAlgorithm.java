package com.tibco.devtools.workspace.installer;

import com.tibco.devtools.workspace.installer.standalone.VersionConstraint;
import com.tibco.devtools.workspace.installer.standalone.VersionedTarget;

import java.util.List;

/**
 * Uses the highest possible match available in the set of choices for a feature.
 *
 */
public class MatchHighestAlgorithm implements VersionMatchAlgorithm {

    /**
     * Looks for a match - uses the highest value within the range.
     */
    public VersionedTarget findMatch(VersionConstraint constraint, List<VersionedTarget> choices, List<VersionConstraint> originalConstraints) {
        // Returns null when no choice matches. The choices need not be sorted. Among equal
        // versions the first matching one is kept, because only a strictly greater version
        // replaces it.
        VersionedTarget opChosen = null;

        for (VersionedTarget targetToCheck : choices) {
            if (constraint.isMatchForTarget(targetToCheck)) {
                if (opChosen != null) {
                    // We want the highest version
                    int comparison = targetToCheck.getVersion().compareTo(opChosen.getVersion());
                    if (comparison > 0) {
                        opChosen = targetToCheck;
                    }
                } else {
                    opChosen = targetToCheck;
                }
            }
        }

        return opChosen;
    }

    /**
     * Nothing to do.
     */
    public void outputWarningMessages() {
        // Empty - this algorithm can't have non-optimal decisions.
    }
}
