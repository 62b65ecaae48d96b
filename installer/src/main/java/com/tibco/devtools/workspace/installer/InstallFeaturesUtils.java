package com.tibco.devtools.workspace.installer;

import com.tibco.devtools.workspace.installer.standalone.FeatureDescriptor;
import com.tibco.devtools.workspace.installer.standalone.VersionConstraint;
import com.tibco.devtools.workspace.installer.standalone.VersionedTarget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utilities for computing what is necessary to add to an unversioned
 * feature set configuration (ie an application) for it to be versioned.
 * The constraints on each identifier are intersected once, and that intersection
 * is then used to accept or reject the available install operations.
 */
public class InstallFeaturesUtils {
    /** 
     * Algorithm instance
     */
    private VersionMatchAlgorithm m_matchAlgorithm;
    
    /**
     * Constructor
     * 
     * @param algorithm algorithm used to pick a matching version
     */
    public InstallFeaturesUtils(VersionMatchAlgorithm algorithm) {
        m_matchAlgorithm = algorithm;
    }

    /**
     * For each of the unique identifiers, find an appropriate install operation such that all of requirements are met.
     * 
     * @param toInstallForTarget The output install operations chosen for the toImport operations 
     * (including previously unversioned/unmatched)
     * @param identifierToOpList mapping of identifiers to operations
     * @param toImport installers which we need to select plugins for
     * @param alreadyMatchedConstraints installers which we have already chosen for
     * @param buildTargets locally built targets
     * @return list of (new) operations selected from the toImport set
     */
    private List<VersionedTarget> identifyAdditionalFeaturesToInstall(Map<String, VersionedTarget> toInstallForTarget,
            Map<String, List<VersionedTarget>> identifierToOpList,
            Map<String, List<VersionConstraint>> toImport,
            Map<String, List<VersionConstraint>> alreadyMatchedConstraints,
            Collection<FeatureDescriptor> buildTargets)
    {
        // Holds only the operations newly chosen in this call. An empty result tells
        // pickTargetsToInstall that nothing new needs expanding.
        List<VersionedTarget> chosenOperations = new ArrayList<VersionedTarget>();
        boolean matchedAll = true;
        for (Iterator<Map.Entry<String, List<VersionConstraint>>> toImportIterator = toImport.entrySet().iterator(); toImportIterator.hasNext(); ) 
        {
            Map.Entry<String, List<VersionConstraint>> entry = toImportIterator.next();
            String identifier = entry.getKey();          
            List<VersionConstraint> importReq = entry.getValue();
            
            // don't satisfy constraints on targets already present to be built:
            boolean isBuildTarget = false;
            // The loop does not break on a match. If several descriptors share the identifier, the
            // message is printed once for each.
            for (Iterator<FeatureDescriptor> buildTargetIterator = buildTargets.iterator(); buildTargetIterator.hasNext(); ) {
                FeatureDescriptor buildFd = buildTargetIterator.next();
                if (buildFd.getTarget().getTargetId().equals(identifier)) {
                    System.out.println("OOPS - \"donut hole\" - attempting to satisfy constraint for feature " + identifier
                            + " but that feature is part of the original feature set.\n" 
                            + "For more explanation, see http://wiki.example/FrameworksWiki/Componentization/Builder/Troubleshooting\n"
                            + "That feature request is coming from the following constraints:");
                    printConstraintList(importReq);
                    isBuildTarget = true;
                }
            }
            if (isBuildTarget) {
                matchedAll = false;
                continue;
            }
            
            // A null result means the requirements exclude one another, so no version could
            // satisfy all of them.
            VersionConstraint importIntersection = VersionConstraint.computeIntersection(importReq);
            if (importIntersection == null) {
                System.out.println("The required constraints on " + identifier + " do not intersect.");
                printConstraintList(importReq);
                matchedAll = false;
                continue;
            }
            
            List<VersionedTarget> opsForIdentifier = identifierToOpList.get(identifier);
            // A non-null match means an earlier round already chose this identifier. It is kept,
            // and the new requirements are checked against it instead of picking again.
            VersionedTarget currentMatch = toInstallForTarget.get(identifier);
            if (currentMatch == null) {
                VersionedTarget opChosen = pickBestInstallOperation(importIntersection, opsForIdentifier, importReq);
                if (opChosen != null) {
                    // Only the constraints in force at the first choice are recorded. They are
                    // used later to explain which requests caused that choice when a newer
                    // constraint conflicts with it.
                    alreadyMatchedConstraints.put(identifier, importReq);
                    toInstallForTarget.put(identifier, opChosen);
                    chosenOperations.add(opChosen);
                } else {
                    matchedAll = false;
                    System.out.println("The constraints for <" + identifier + "> have not been satisfied:");
                    printConstraintList(importReq);
                    
                    if (isLgplFeature(identifier)) {
                        System.out.println("Discovered a dependency on an LGPL feature that does not appear in the local cache.");
                        System.out.println("If you have not done so, you need to install the appropriate version of said feature,");
                        System.out.println("using the release provided installer.");
                        System.out.println("Then re-run the workspace installation tool with the option --lgplcache=<path to TIBCO HOME>");
                    }
                                
                    // A null list means no available target has this identifier at all.
                    // pickBestInstallOperation then returns null without consulting the match
                    // algorithm.
                    if (opsForIdentifier == null) {
                        System.out.println("No feature with the identifier <" + identifier + "> found on any update site.");
                    } else {
                        System.out.println("Unable to find a feature version that matches the import requirements for " + identifier);
                        System.out.println("Available to install:");
                        for (VersionedTarget rejectedOp : opsForIdentifier) {
                            printInstallOperation(rejectedOp);
                        }
                    }
                }
            } else {
                if (!doesFeatureSatisfyConstraints(currentMatch,
                        importReq)) 
                {
                    matchedAll = false;
                    
                    System.out.println("Already chose " + currentMatch.toString() + " due to previous constraints, however this doesn't satisfy new constraints:");
                    printViolatedConstraintList(currentMatch, importReq);
                    System.out.println("==>Original constraints came from:");
                    List<VersionConstraint> alreadyMatched = alreadyMatchedConstraints.get(identifier);
                    printConstraintList(alreadyMatched);                    
                }
            }
        }
        if (!matchedAll) {
            // Failures are collected rather than thrown at once, so that every unsatisfied
            // identifier in this round is reported before the single exception ends resolution.
            throw new InternalException("Unable to find a matching operation.");
        }
        return chosenOperations;
    }

    /**
     * Need to remove from import list stuff we're already building. This is sort of a donut hole -- we have referenced
     * something we're already planning to install (since it's part of the original request)
     * 
     * @param toExclude fds which are being built
     * @param toImport new constraints to remove them from
     */
    public static void removeBuildTargetsFromImports(Collection<FeatureDescriptor> toExclude, Map<String, List<VersionConstraint>> toImport)
    {
        for (FeatureDescriptor target : toExclude) {
            String identifier = target.getTarget().getTargetId();
            // Removing an identifier that is not present has no effect.
            toImport.remove(identifier);
        }
    }

    /**
     * Normalize the feature constraints of a list of features into a map of identifier to constraints.
     * 
     * @param features Features list to be installed
     * @param nameToImport Unique Identifier to list of constraints
     */
    public static void simplifyListOfImports(List<FeatureDescriptor> features,
            Map<String, List<VersionConstraint>> nameToImport)
    {
        for (FeatureDescriptor locatedFeature : features) {
            List<VersionConstraint> pluginConstraints = locatedFeature.getPluginConstraints();
            // Plugin-level constraints are only reported. They are never added to nameToImport and
            // take no part in resolution.
            if (pluginConstraints.size() > 0) {
                System.out.println("Feature " + locatedFeature.getTarget().getTargetId() + " (" + locatedFeature.toString() + ") has unsupported plugin references.");
                
                for (VersionConstraint pluginConstraint : pluginConstraints) {
                    System.out.println("  " + pluginConstraint.toString());
                }
                
            }
            
            List<VersionConstraint> imports = locatedFeature.getFeatureConstraints();
            for (VersionConstraint oneImport : imports) {
                // This mutates the shared constraint, so later diagnostics can name the feature
                // that asked for it.
                oneImport.setReferenceSource(locatedFeature.getLocationString());
                String identifier = oneImport.getTargetName();
                // Entries already present in nameToImport are appended to, not replaced. Repeated
                // calls therefore accumulate constraints.
                List<VersionConstraint> existingConstraints = nameToImport.get(identifier);
                if (existingConstraints == null) {
                    existingConstraints = new ArrayList<VersionConstraint>();
                    nameToImport.put(identifier, existingConstraints);
                }
                existingConstraints.add(oneImport);
            }                
        }
    }
    
    /**
     * Groups constraints by the identifier of the target they refer to.
     * 
     * @param imports constraints to group
     * @return map of identifier to its constraints
     */
    public static Map<String, List<VersionConstraint>> partitionImports(List<VersionConstraint> imports) {
        Map<String, List<VersionConstraint>> result = new HashMap<String, List<VersionConstraint>>();
        for (VersionConstraint imp : imports) {
            String identifier = imp.getTargetName();
            List<VersionConstraint> importReqs = result.get(identifier);
            if (importReqs == null) {
                importReqs = new ArrayList<VersionConstraint>();
                result.put(identifier, importReqs);
            }
            // Constraints keep their input order within each identifier's list.
            importReqs.add(imp);
        }
        return result;
    }
    
    /**
     * Groups available targets by their identifier.
     * 
     * @param availableTargets targets that could be installed
     * @return map of identifier to its available targets
     */
    public static Map<String, List<VersionedTarget>> partitionInstallOperations(Collection<VersionedTarget> availableTargets) {
        Map<String, List<VersionedTarget>> identiferToOpList = new HashMap<String, List<VersionedTarget>>();
        for (VersionedTarget target : availableTargets) {
            String identifier = target.getTargetId();
            List<VersionedTarget> opList = identiferToOpList.get(identifier);
            if (opList == null) {
                opList = new ArrayList<VersionedTarget>();
                identiferToOpList.put(identifier, opList);
            }
            // Targets keep their input order within each list. The match algorithm receives them
            // in this order.
            opList.add(target);

        }
        return identiferToOpList;
    }
    
    /**
     * Picks targets for the given constraints, repeatedly pulling in the constraints of the
     * newly chosen targets until nothing new is chosen.
     * 
     * @param alreadyInstalledList targets already in the environment, may be null
     * @param targets targets available to install
     * @param toImport initial constraints
     * @param helper supplies the additional constraints of chosen targets
     * @param buildTargets locally built targets
     * @return the chosen targets
     */
    public Collection<VersionedTarget> pickTargetsToInstall(List<VersionedTarget> alreadyInstalledList, Collection<VersionedTarget> targets,
            Map<String, List<VersionConstraint>> toImport, InstallHelper helper,
            Collection<FeatureDescriptor> buildTargets)
    {
        Map<String, VersionedTarget> toInstallForTarget = new HashMap<String, VersionedTarget>();
        Map<String, List<VersionedTarget>> identifierToOpList = partitionInstallOperations(targets);
        Map<String, List<VersionConstraint>> alreadyMatched = new HashMap<String, List<VersionConstraint>>();
        
        // Resolution runs to a fixed point. Each round chooses only identifiers not yet in
        // toInstallForTarget, and each identifier is chosen at most once. The loop therefore ends
        // after at most one round per distinct identifier, plus the round that finds nothing new.
        List<VersionedTarget> chosenOps = identifyAdditionalFeaturesToInstall(toInstallForTarget, identifierToOpList, toImport, 
                alreadyMatched, buildTargets);
        while (chosenOps.size() > 0) {
            // The helper receives both the operations newly chosen in this round and a live view
            // of every choice so far.
            List<VersionConstraint> imports = helper.getAdditionalConstraintsForTargets(chosenOps, toInstallForTarget.values());
            if (imports.size() > 0) {
                Map<String, List<VersionConstraint>> identifierToImportList = partitionImports(imports);
                if (alreadyInstalledList != null) {
                    verifyAndRemoveAlreadyInstalled(alreadyInstalledList, identifierToImportList);
                }
                // Only the new constraints are checked here
                chosenOps = identifyAdditionalFeaturesToInstall(toInstallForTarget, identifierToOpList, identifierToImportList,
                        alreadyMatched, buildTargets);
            } else {
                chosenOps = Collections.emptyList();
            }
        }
        // This is a live view of the map's values, not a copy.
        return toInstallForTarget.values();
    }
    
    
    /**
     * Removes constraints on targets already installed, failing if the installed version doesn't satisfy them.
     * 
     * @param alreadyInstalledList targets already in the environment
     * @param identifierToImportList constraints by identifier, modified in place
     */
    public static void verifyAndRemoveAlreadyInstalled(List<VersionedTarget> alreadyInstalledList, Map<String, List<VersionConstraint>> identifierToImportList)
    {
        // If the list holds several targets with the same identifier, only the last one is kept
        // and checked.
        Map<String, VersionedTarget> alreadyInstalled = mapTargets(alreadyInstalledList);
        Iterator<Map.Entry<String, List<VersionConstraint>>> itConstraintEntries = identifierToImportList.entrySet().iterator();
        while (itConstraintEntries.hasNext()) {
            Map.Entry<String, List<VersionConstraint>> constraintEntry = itConstraintEntries.next();
            String potentialTargetFeature = constraintEntry.getKey();
            VersionedTarget alreadyInstalledTarget = alreadyInstalled.get(potentialTargetFeature);
            if (alreadyInstalledTarget != null) {
                List<VersionConstraint> constraints = constraintEntry.getValue();
                // The entry is removed before the check. An installed target is never offered for
                // selection, whether or not it satisfies the constraints.
                itConstraintEntries.remove();
                // Any constraint the installed version fails is fatal. An installed feature cannot
                // be replaced with another version.
                if (constraints != null && !doesFeatureSatisfyConstraints(alreadyInstalledTarget, constraints)) {
                    System.out.println("ERROR: Found " + alreadyInstalledTarget.toString() + " in the environment, but it doesn't match the required constraints.");
                    printViolatedConstraintList(alreadyInstalledTarget, constraints);
                    throw new InternalException("Requesting a different version of feature " + potentialTargetFeature + " than the one already available in the environment.");                                                           
                }
            }
        }
    }

    private VersionedTarget pickBestInstallOperation(VersionConstraint constraint,
            List<VersionedTarget> opsForIdentifier, List<VersionConstraint> originalConstraints)
    {
        VersionedTarget opChosen = null;
        if (opsForIdentifier != null) {
            opChosen = m_matchAlgorithm.findMatch(constraint, opsForIdentifier, originalConstraints);
        }
        return opChosen;
    }
    
    /**
     * Generate a map of unique identifier to installation operation
     * 
     * @param targets targets to map
     * @return map of unique identifier to install operations (typically only one op)
     */
    private static Map<String, VersionedTarget> mapTargets(
            Collection<VersionedTarget> targets) {
        Map<String, VersionedTarget> result = new HashMap<String, VersionedTarget>();
        for (VersionedTarget entry : targets) {
            // A later target with the same identifier overwrites an earlier one, so the last
            // occurrence wins.
            result.put(entry.getTargetId(), entry);
        }
        return result;
    }

    private static boolean doesFeatureSatisfyConstraints(VersionedTarget target, List<VersionConstraint> importReq)
    {
        // An empty constraint list leaves isOK true, so any target satisfies no constraints.
        boolean isOK = true;
        for (VersionConstraint oneImport : importReq) {
            isOK = isFeatureGood(oneImport, target);
            if (!isOK) {
                break;
            }
        }
        return isOK;
    }
    
    private static void printInstallOperation(VersionedTarget rejectedOp)
    {
        StringBuffer installOpBuf = new StringBuffer();
        installOpBuf.append("  ");
        installOpBuf.append(rejectedOp.toString());
        installOpBuf.append(" from ");
        installOpBuf.append(rejectedOp.getReferenceSource());
        System.out.println(installOpBuf.toString());            
    }
    
    private static void printViolatedConstraintList(VersionedTarget target, List<VersionConstraint> importReq)
    {
        //For each constraint for this target, print out the ones that have been violated
        for (VersionConstraint constraint: importReq) {
            // Only the failing constraints are listed, each with the source that declared it.
            if (!constraint.isMatchForTarget(target))
            {
                System.out.println("  " + constraint.toString() + " from " + constraint.getReferenceSource());
            }
        }
    }
    
    private static void printConstraintList(List<VersionConstraint> importReq)
    {
        for (VersionConstraint constraint: importReq) {
            System.out.println("  " + constraint.toString() + " from " + constraint.getReferenceSource());
        }
    }

    private static boolean isFeatureGood(VersionConstraint requiredFeature, VersionedTarget matchIdentifier)
    {
        // A constraint naming a different identifier never matches, whatever the version.
        if (!requiredFeature.getTargetName().equals(matchIdentifier.getTargetId())) {
            return false;
        }

        return requiredFeature.isMatchForTarget(matchIdentifier);
    }

    /**
     * LGPL workaround for com.tibco.tpcl.org.hibernate.feature
     * 
     * @param identifier local identifier
     * @return true if identifier corresponds to a LGPL feature, false otherwise
     */
    private static boolean isLgplFeature(String identifier) {
        return identifier.equals("com.tibco.tpcl.org.hibernate.feature");
    }
}
