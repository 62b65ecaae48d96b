package com.tibco.devtools.workspace.installer;

import com.tibco.devtools.workspace.installer.standalone.VersionConstraint;
import com.tibco.devtools.workspace.installer.standalone.VersionInfo;
import com.tibco.devtools.workspace.installer.standalone.VersionedTarget;
import com.tibco.devtools.workspace.installer.utils.SiteUtilities;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IImport;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.internal.operations.OperationValidator;
import org.eclipse.update.internal.operations.OperationValidator.InternalImport;
import org.eclipse.update.internal.operations.OperationValidator.RequiredFeaturesResult;
import org.eclipse.update.operations.IBatchOperation;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.IOperationFactory;
import org.eclipse.update.operations.IOperationListener;
import org.eclipse.update.operations.OperationsManager;
import org.eclipse.update.search.IUpdateSearchCategory;
import org.eclipse.update.search.UpdateSearchRequest;
import org.eclipse.update.search.UpdateSearchScope;

/**
 * This Command downloads the requested features and installs them into
 * the Eclipse extension location, using the Eclipse Update Manager
 * to do the searches, downloads and installations.
 */
public class InstallFeaturesCommand
    extends InstallFeaturesBase
    implements IOperationListener,
               InstallHelper
{
    private IInstallConfiguration m_installConfig;
    /**
     * Stays null until pickFeaturesToInstall fills it. When one target is found on several sites,
     * the map keeps a single operation per target.
     */
    private Map<VersionedTarget, IInstallFeatureOperation> m_versionedTargToOp;
    
    
    /**
     * Public constructor
     */
    public InstallFeaturesCommand(IInstallConfiguration installConfig, WorkspaceInstallConfig config)
    {
        super(config);
        // Used to list the configured sites, both for features already present and for the site to
        // install into.
        m_installConfig = installConfig;
    }

    
    /**
     * Runs the installation.
     * 
     * @param monitor
     *            - progress monitor for the activity
     * @return true on success, false otherwise
     */
    public boolean run(IProgressMonitor monitor)
    {
        try {
            // The 100 units are split as 1 for setup, 49 for the search, 1 for picking and 39 for
            // the install, for 90 in total before done().
            monitor.beginTask("Workspace Installation", 100);
            
            monitor.subTask("Configuring feature search");
    
            // Get all of our lists of things to find and generate initial list
            getAllFeatureLists();
            
            // If requested, generate an output file identifying the order in which to insert features
            if (m_config.getFeatureOrderOutputFile() != null)
                generateFeatureOrderOutput();
            
            // First we need to construct the list of targets we are interested in acquiring.
            // Pre-processing those from our feature lists to arrive at something useful.
            Map<String,List<VersionConstraint>> toImport = new HashMap<String,List<VersionConstraint>>();
            simplifyImports(toImport);
            
            // Extra pass to remove all build targets from the imports.
            InstallFeaturesUtils.removeBuildTargetsFromImports(m_buildFeatures, toImport);
    
            // Second query the install configuration to find the features currently installed,
            // so that features already acquired are skipped.
            List<VersionedTarget> alreadyInstalled = getAvailableFeatures();
            InstallFeaturesUtils.verifyAndRemoveAlreadyInstalled(alreadyInstalled, toImport);
            
            // Third, get a reference to the site that we want to add new features to.
            // This is the site that the Eclipse extension location is referenced in.
            IConfiguredSite site = getTargetSite();
    
            monitor.worked(1);
            
            // Step four, build a search scope, consisting of the local cache and the update sites.
            // The local cache is added first.
            monitor.subTask("Searching update sites");
            UpdateSearchScope updateScope = createSearchScope();
            
            // Fifth, use the "default site" search category.
            IUpdateSearchCategory searchCategory = UpdateSearchRequest.createDefaultSiteSearchCategory();
            
            // Now that we're ready to go, let's build our UpdateSearchRequest
            UpdateSearchRequest searchRequest = new UpdateSearchRequest(searchCategory, updateScope);
            
            // Sixth, we need to create a collector and apply it to the request.
            // It receives the found features and builds IInstallFeatureOperation
            // objects from them, which are enough to do the installation.
            UpdateSearchCollector resultCollector = new UpdateSearchCollector(site);
            
            // Here is where we do the search, which populates the results in our resultCollector
            searchRequest.performSearch(resultCollector, new SubProgressMonitor(monitor, 49, 6));
            
            monitor.subTask("Computing features to install");
    
            // Seventh, pick the downloads we want to perform.  Take our list of available updates
            // (collected), evaluate versions for the ones that we want, trim our list by resolving
            // what is needed, and then return back our operations so that we can execute them.
            Collection<IInstallFeatureOperation> installOps = pickFeaturesToInstall(alreadyInstalled, resultCollector.getOperations(), toImport);
            IInstallFeatureOperation[] opsArray = new IInstallFeatureOperation[installOps.size()];
            installOps.toArray(opsArray);
            
            // Lastly perform the operations together as a single batch operation.
            monitor.worked(1);
            // No batch operation is created when nothing is needed, but the 39 install units are
            // still reported so progress advances the same amount either way.
            if (opsArray.length > 0) {
                IOperationFactory opfactory = OperationsManager.getOperationFactory();
                IBatchOperation installOperation = opfactory.createBatchInstallOperation(opsArray);
                // Style 6 combines SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK (4) and
                // SUPPRESS_SUBTASK_LABEL (2).
                installOperation.execute(new SubProgressMonitor(monitor, 39, 6), this);
            }
            else
                monitor.worked(39);
            
            // Caching runs even when nothing was installed. An IOException from it makes run
            // return false after the install has already completed.
            monitor.subTask("Caching downloads...");
            // Once done installing, we should update the site cache
            cacheDownloads(m_config.getEclipseExtensionLocation());
            
            monitor.done();
            return true;
        }
        catch (CoreException e) {
            // Every failure, including runtime exceptions such as the IllegalStateException from
            // getTargetSite, is printed and turned into false; no exception leaves run.
            System.out.println(e.getStatus().toString());
            e.printStackTrace();
        }
        catch (InternalException e) {
            System.out.println(e.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; true is returned only when every step completed.
        return false;
    }
    
    
    /**
     * Caches previously downloaded features
     * 
     * @param extensionLoc  - location to cache
     */
    private void cacheDownloads(File extensionLoc) throws IOException
    {
        // Without a local site cache (written as an empty element) there is nothing to update.
        if (getLocalCacheSiteURL(m_config.getLocalSiteCache()) == null)
            return;
        SiteUtilities.cacheFeaturesFromExtensionLoc(m_config.getLocalSiteCache(),
                                                    extensionLoc,
                                                    null);
    }
    
    
    /**
     * Returns the features currently available in the eclipse destination.
     * 
     * @return - list of available features
     * @throws CoreException
     */
    private List<VersionedTarget> getAvailableFeatures() throws CoreException
    {
        // Disabled features are left out, so they count as not installed and can be acquired
        // again.
        List<VersionedTarget> alreadyAvailable = new ArrayList<VersionedTarget>();
        IConfiguredSite[] configuredSites = m_installConfig.getConfiguredSites();
        for(IConfiguredSite site : configuredSites) {
         IFeatureReference[] refs  = site.getConfiguredFeatures();
         for (IFeatureReference ref : refs) {
             // The null argument means no progress monitor for resolving the feature.
             IFeature feature = ref.getFeature(null);
             
              // Skip disabled features
              if (site.getBrokenStatus(feature).getCode() != IFeature.STATUS_DISABLED) {
                  // The identity comes from the reference, and no reference source is set, unlike
                  // targets built from install operations.
                  VersionedIdentifier featureVers = ref.getVersionedIdentifier();
                  VersionedTarget target = versionedIdentifierToVersionedTarget(featureVers);
                  alreadyAvailable.add(target);
              }
         }
       }
       return alreadyAvailable;
    }
    
    
    /**
     * Picks the install operations for the targets that need to be installed.
     * 
     * @param alreadyAvailable  - targets already available in the destination
     * @param ops               - operations found by the search
     * @param toImport          - constraints to satisfy
     * @return the operations to perform
     */
    private Collection<IInstallFeatureOperation> 
    pickFeaturesToInstall(List<VersionedTarget>                  alreadyAvailable,
                          List<IInstallFeatureOperation>         ops,
                          Map<String,List<VersionConstraint>>    toImport)
        throws CoreException
    {
        // Build a map so that we can go backward in a Map target->op     
        m_versionedTargToOp = generateMapOfTargetToOp(ops);
    
        // Determine which targets are not already available in the destination
        // and mark them for installation.
        InstallFeaturesUtils installUtils = new InstallFeaturesUtils(new MatchHighestAlgorithm());
        // This object is passed as the InstallHelper, and getAdditionalConstraintsForTargets reads
        // m_versionedTargToOp, so the map has to be built before this call.
        Collection<VersionedTarget> requiredTargets = installUtils.pickTargetsToInstall(alreadyAvailable,
                m_versionedTargToOp.keySet(),
                toImport,
                this,
                m_buildFeatures);
        
        // Now convert the targets we want to a list of the operations that identify them.
        List<IInstallFeatureOperation> result = new ArrayList<IInstallFeatureOperation>();
        // Each chosen target is mapped back to the operation recorded for it in
        // m_versionedTargToOp.
        for(VersionedTarget target : requiredTargets) {
            result.add(m_versionedTargToOp.get(target));
        }
        
        return result;
    }

    
    /**
     * This method receives a list of candidate features, and returns the
     * additional imports required by their install operations.
     * 
     * @param targets                       - a list of targets being evaluated; cleared by this call.
     * @param previouslyIdentifiedTargets   - unused here.
     */
    public List<VersionConstraint> 
    getAdditionalConstraintsForTargets(List<VersionedTarget> targets, Collection<VersionedTarget> previouslyIdentifiedTargets)
    {
        // Map our versionedTargets back to operations so that we can test for requirements
        IInstallFeatureOperation[] jobs = new IInstallFeatureOperation[targets.size()];
        // jobs[i] holds the operation for targets.get(i). The copy must finish before
        // targets.clear(), because the caller's list is emptied in place.
        for (int opIdx=0; opIdx<targets.size(); opIdx++)
            jobs[opIdx] = m_versionedTargToOp.get(targets.get(opIdx));
       
        // Clear our input so that we no longer have previously chosen stuff
        // cluttering our list.
        targets.clear();
        
        // Ask the Update Manager and it's sub-components to evaluate who is needed for the features we're requesting.
        return getAdditionalImportsForInstallOperations(jobs);
    }

    
    /**
     * Generates a Map of target identification objects to operations.
     * Necessary because ultimately we do the update request based on
     * operations rather than targets.  So need some linkage to get
     * back from selected target set to what we'll install.
     * 
     * Note that it is possible for targets to be duplicated across
     * sites.  In that case the first one is used.
     * 
     * @param ops   - the operations to process
     * @return the map
     */
    private Map<VersionedTarget, IInstallFeatureOperation> generateMapOfTargetToOp(List<IInstallFeatureOperation> ops)
    {
        Map<VersionedTarget,IInstallFeatureOperation> m = new HashMap<VersionedTarget,IInstallFeatureOperation>();
        
        // Operations are visited in the order the search collector returns them. The local cache
        // is added to the scope first, ahead of the update sites.
        for(IInstallFeatureOperation op : ops) {
            VersionedTarget target = getTargetFromInstallOp(op);

            // Don't override any previously identified operations if we have a duplicate
            if (!m.containsKey(target)) {
                m.put(target, op);
            }
        }
        return m;
    }
    
    
    /**
     * Utility to identify any additional constraints due to update operations.
     * 
     * @param jobs - the operations for which we want to obtain the update manager's view of dependencies
     * @return list of target constraints representing the dependencies
     */
    private List<VersionConstraint> getAdditionalImportsForInstallOperations(IInstallFeatureOperation[] jobs)
    {
        // The cast assumes OperationsManager.getValidator() returns the internal
        // OperationValidator implementation. Any other validator type throws ClassCastException
        // here.
        RequiredFeaturesResult requiredFeaturesResult = ((OperationValidator) OperationsManager.getValidator()).getRequiredFeatures(jobs);
        Set<InternalImport> requiredFeatures = requiredFeaturesResult.getRequiredFeatures();
        
        // Foreach feature record the constraint reference
        List<VersionConstraint> imports = new ArrayList<VersionConstraint>();
        for (InternalImport internalImp : requiredFeatures) {
            IImport imp = internalImp.getImport();
            
            // Only feature imports become constraints; plugin imports are dropped.
            if (imp.getKind() == IImport.KIND_FEATURE) {
                VersionConstraint tc = importToTargetConstraint(imp);
                imports.add(tc);
            }
        }
        return imports;
    }
    
    
    /**
     * Converts an import object into a versioned constraint
     * @param imp - import description object
     * @return equivalent VersionedConstraint object
     */
    private VersionConstraint importToTargetConstraint(IImport imp)
    {
        VersionedIdentifier versId = imp.getVersionedIdentifier();
        String targetId = versId.getIdentifier();
        VersionInfo minVers = pluginVersionIdentiferToVersionInfo(versId.getVersion());
        VersionInfo maxVers = VersionInfo.UNBOUNDED;
        
        // Translate rule into ranges.
        //   IImport.RULE_COMPATIBLE - >= version, less than next major
        //   IImport.RULE_EQUIVALENT - >= version, less than next minor
        //   IImport.RULE_GREATER_OR_EQUAL - >= version, infinite
        //   IImport.RULE_PERFECT - just interested in the specific version
        boolean maxInclusive = false;
        // Example for version 1.2.3: COMPATIBLE gives [1.2.3, minVers.nextMajor()), EQUIVALENT
        // gives [1.2.3, minVers.nextMinor()), GREATER_OR_EQUAL gives [1.2.3, UNBOUNDED), and
        // PERFECT gives [1.2.3, 1.2.3] with both ends inclusive.
        switch (imp.getRule()) {
            case IImport.RULE_COMPATIBLE:
                maxVers = minVers.nextMajor();
                break;
                
            case IImport.RULE_EQUIVALENT:
               maxVers = minVers.nextMinor();
               break;
                
            case IImport.RULE_GREATER_OR_EQUAL:
                // Unbounded
                break;

            case IImport.RULE_PERFECT:
                maxInclusive = true;
                maxVers = minVers;
                break;
                
            // An unrecognized rule is reported but keeps the UNBOUNDED maximum, so it behaves like
            // RULE_GREATER_OR_EQUAL.
            default:
                System.out.println("Unrecognized version rule " + imp.getRule());
                break;
        }
        
        // The minimum is always inclusive; only RULE_PERFECT makes the maximum inclusive.
        return new VersionConstraint(true, targetId, minVers, true, maxVers, maxInclusive);
    }
    
    
    /**
     * Converts an install operation into a targetID
     * @param installOp install operation for a feature
     * 
     * @return - equivalent targetID object
     */
    private VersionedTarget getTargetFromInstallOp(IInstallFeatureOperation installOp)
    {
        IFeature feature = installOp.getFeature();
       
        // The identifier and all four version components, including the qualifier, carry over
        // unchanged.
        VersionedTarget target = versionedIdentifierToVersionedTarget(feature.getVersionedIdentifier());
        
        // Record the site the feature comes from.
        target.setReferenceSource(feature.getSite().getURL().toString());
        
        return target;
    }
    
    
    /**
     * Utility to transform a versioned identifier, as passed by the Eclipse Update Manager
     * into our more generic versioned target ID.
     * @param featureVers - version
     * @return target ID
     */
    private static VersionedTarget versionedIdentifierToVersionedTarget(VersionedIdentifier featureVers)
    {
        VersionInfo vi = pluginVersionIdentiferToVersionInfo(featureVers.getVersion());
        return new VersionedTarget(featureVers.getIdentifier(), vi);
    }

    
    /**
     * Identifies a version in terms of a versionInfo
     * @param pvi version in plugin format
     * @return equivalent versionInfo object
     */
    protected static VersionInfo pluginVersionIdentiferToVersionInfo(PluginVersionIdentifier pvi)
    {
        // All four components are copied; the qualifier is kept as part of the version.
        return new VersionInfo(pvi.getMajorComponent(),
                               pvi.getMinorComponent(),
                               pvi.getServiceComponent(),
                               pvi.getQualifierComponent());
    }
    
    
    /**
     * Creates the scope for this search
     * @return - search scope object
     * 
     */
    private UpdateSearchScope createSearchScope() throws IOException
    {
        // No features are excluded from any searched site.
        String[] emptySkipList = new String[0];
        
        // Create an empty scope object
        UpdateSearchScope updateScope = new UpdateSearchScope();

        // Add in our local cache, if we have one
        URL localCacheURL = getLocalCacheSiteURL(m_config.getLocalSiteCache());
        // A null URL means there is no local cache, and only the configured update sites are
        // searched.
        if (localCacheURL != null) {
            updateScope.addSearchSite("Local Cache", localCacheURL, emptySkipList);
        }
        
        // Now add in the set of update sites we were given.
        List<URL> sites = m_config.getUpdateSites();
        for (URL url : sites) {
            String urlString = url.toExternalForm();
            // Each update site is labeled by its external URL form and added in the order of the
            // configured list.
            updateScope.addSearchSite(urlString, url, emptySkipList);
        }
        
        return updateScope;
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.update.operations.IOperationListener#afterExecute(org.eclipse
     * .update.operations.IOperation, java.lang.Object)
     */
    public boolean afterExecute(IOperation operation, Object data)
    {
        // Always returns true, placing no condition on the operations after they execute.
        return true;
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.update.operations.IOperationListener#beforeExecute(org.eclipse
     * .update.operations.IOperation, java.lang.Object)
     */
    public boolean beforeExecute(IOperation operation, Object data)
    {
        // Always returns true, so no operation in the batch is vetoed before it executes.
        return true;
    }
    
    
    /**
     * Returns a reference to the site that we are inserting into.
     * This is the configured site matching the Eclipse extension location.
     */
    private IConfiguredSite getTargetSite() throws IOException
    {
        File destLoc = m_config.getEclipseExtensionLocation();
        // The configured site must resolve to the same URL as this File.toURL form of the
        // extension location, or no site matches.
        URL eclipseExtLocUrl = destLoc.toURL();
        IConfiguredSite[] configuredSites = m_installConfig.getConfiguredSites();
        for (IConfiguredSite csite: configuredSites) {
            URL siteUrl = csite.getSite().getURL();
            // URL.sameFile compares every URL part except the fragment.
            if (siteUrl.sameFile(eclipseExtLocUrl))
                return csite;
        }
        // No configured site matches the extension location
        throw new IllegalStateException("Unable to match the site " + destLoc.toURL().toString());
    }
}
