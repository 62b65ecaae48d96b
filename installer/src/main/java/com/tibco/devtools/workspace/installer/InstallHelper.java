package com.tibco.devtools.workspace.installer;

import com.tibco.devtools.workspace.installer.standalone.VersionConstraint;
import com.tibco.devtools.workspace.installer.standalone.VersionedTarget;

import java.util.Collection;
import java.util.List;

/**
 * Rather than manage a whole hierarchy of installers (ie external for plugins 
 * contained in products [installer config] and external for plugins contained directly in externalfeatures [feature config])
 * we can allow an interface to allow the resolution phase of the workspace installer to be general
 */
public interface InstallHelper {
    /**
     * 
     * @param chosenOps operations chosen (installed or being installed)
     * @param chosenTargets targets chosen
     * @return set of additional dependencies 
     */
    public List<VersionConstraint> getAdditionalConstraintsForTargets(List<VersionedTarget> chosenOps, 
            Collection<VersionedTarget> chosenTargets);
}
