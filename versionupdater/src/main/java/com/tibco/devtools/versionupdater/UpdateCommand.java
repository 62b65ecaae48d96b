/*
 * Computes new version numbers for features (release units) and their member bundles from their
 * CHANGES files, then rewrites feature.xml and META-INF/MANIFEST.MF to match. execute checks the
 * inputs and calls updateManifests, which runs four phases in order: two scans that each build a
 * map from component ID to the sorted set of VersionInfo records found for that ID, a pass that
 * sets new versions on those records, and a pass that writes them out. The bundle map is shared by
 * every phase: the feature pass looks up member bundles in it, and the feature.xml rewriter reads
 * their new versions from it. So all versions must be computed before any file is written. Each
 * file is edited through FileUpdater, which streams it line by line through a rewrite hook into a
 * temp file that then replaces the original.
 */
package com.tibco.devtools.versionupdater;

import com.tibco.devtools.common.Command;
import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.eventgen.BasicComponentInfo;
import com.tibco.devtools.common.eventgen.Bundle;
import com.tibco.devtools.common.eventgen.BundleChangesFile;
import com.tibco.devtools.common.eventgen.BundleProcessor;
import com.tibco.devtools.common.eventgen.FeatureProcessor;
import com.tibco.devtools.common.eventgen.ReleaseUnit;
import com.tibco.devtools.common.eventgen.ReleaseUnitChangesFile;
import com.tibco.devtools.common.iterator.BundleIterator;
import com.tibco.devtools.common.iterator.FeatureIterator;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Command that processes the change log files of a set of project directories,
 * and updates the manifest versions of features and bundles whose contents have
 * changed.
 */
public class UpdateCommand extends Command {

    /**
     * Inputs set by setAnalyzedFiles. Per the help text, each entry may be a feature or bundle jar
     * or folder, or a directory of them. execute rejects a null or empty list, or any entry that
     * does not exist.
     */
    private List<File> filesToAnalyze;
    
    /**
     * When true, writeManifestChanges only logs the version changes it would make and no file is
     * touched. It is set only through setInfoOnly.
     */
    private boolean infoOnly; 
    
    /**
     * Manifest header whose whole line is replaced with the new bundle version. It is matched
     * case-insensitively at the start of a line.
     */
    private static final String BUNDLE_VERSION_PREFIX = "Bundle-Version: ";
    
    /**
     * Manifest header whose value, including continuation lines, is gathered and rebuilt so each
     * exported package carries a version attribute. It is matched case-insensitively at line
     * start.
     */
    private static final String EXPORT_PACKAGE_PREFIX = "Export-Package: ";
    
    /**
     * Attribute name matched case-insensitively in feature.xml elements and Export-Package
     * clauses, but its first letter must match exactly before the full comparison is tried.
     */
    private static final String VERSION_ATTR = "version";
    /**
     * Plugin id attribute in feature.xml. It is matched only inside a plugin element, with the
     * same exact first-letter test as VERSION_ATTR.
     */
    private static final String ID_ATTR = "id";
    
    /**
     * Start of the feature element, including the angle bracket, matched case-insensitively. The
     * scanner looks for it only before any feature element has been seen.
     */
    private static final String FEATURE_ELT = "<feature";
    /**
     * Start of a member plugin element, matched case-insensitively once the feature tag has closed
     * or a previous plugin element has been handled.
     */
    private static final String PLUGIN_ELT = "<plugin";
    
    /**
     * Path of the bundle manifest relative to the component directory; FileUpdater resolves it
     * against that directory.
     */
    private static final String MANIFEST_FILE = "META-INF/MANIFEST.MF";
    /**
     * Prefix for the temp file that receives the rewritten manifest before it replaces the
     * original.
     */
    private static final String TEMP_MANIFEST_FILE = "updatedmanifest";
    /**
     * Feature descriptor path relative to the release unit directory.
     */
    private static final String FEATURE_FILE = "feature.xml";
    /**
     * Prefix for the temp file holding the rewritten feature.xml.
     */
    private static final String TEMP_FEATURE_FILE = "updatedfeature";
    
    /**
     * Usage text that is logged instead of running the command when isHelping reports that help
     * was requested.
     */
    private static final String HELP =
        "-------------------------------------------------------------------------\n" +
        "update\n" +
        "\n" +
        "    Update the manifest files of a set of projects, according to the contents of CHANGES files.\n" +
        "    in those projects.  Output warnings for project dependencies that are changing version\n" +
        "    numbers.\n" +
        "\n"+
        "    Arguments:\n" +
        "\n" +
        "        -analyzedFiles <file1>...<fileN> = One or more feature or bundle jars or folders, or directories of same, whose\n" +
        "        manifests will be updated based on changes file contents.\n" +
        "\n" +
        "        -infoOnly = If present, proposed changes are written to the console, but no changes are actually made to bundle or feature manifests\n" +
        "\n" +
        "    Examples:\n" +
        "\n" +
        "        update -analyzedFiles /foo/bar/componentRootDir /foo/bar/foo.jar\n"
        ;
        
    public UpdateCommand(LogWrapper logger)
    {
        super(logger);
    }
    
    /**
     * Keeps a reference to the given list, not a copy, so changes made to it before execute runs
     * are seen there.
     */
    public void setAnalyzedFiles(List<File> filesToAnalyze)
    {
        this.filesToAnalyze = filesToAnalyze;
    }
    
    /**
     * One-way switch: nothing in this class clears infoOnly once it is set.
     */
    public void setInfoOnly()
    {
        infoOnly = true;
    }
    
    /**
     * Checks the inputs, then runs the update. A Fault is thrown before any scanning starts if
     * nothing was given or any entry is missing, so a bad path never leads to a partial update.
     */
    public void execute() 
    {
        // Help mode returns before any input checks, so help works with no files given.
        if (isHelping()) {
            getLogger().log(HELP);
            return;
        }
         
        if (filesToAnalyze == null || filesToAnalyze.size() == 0) {
            throw new Fault("no files to analyze have been specified");
        }
        
        // Every path is checked up front; the first missing one aborts the run, with its absolute
        // path in the message.
        for (File f : filesToAnalyze) {
            if (!f.exists())
                throw new Fault("file " + f.getAbsolutePath() + " does not exist");
        }
        
        updateManifests(filesToAnalyze);     
    }
    
    /**
     * The phases run in a fixed order. Both maps must be complete before versions are computed,
     * because a release unit looks up its members in the bundle map. Versions must be computed
     * before writing, because the writer only reads them.
     */
    private void updateManifests(List<File> filesToAnalyze)
    {
        Map<ComponentID, Set<VersionInfo>> releaseUnitVersionInfoMap;
        Map<ComponentID, Set<VersionInfo>> bundleVersionInfoMap;
        
        getLogger().log("Analyzing features and member bundles...");
        // This indent frames the per-component log lines from both scans and is popped once both
        // maps are built.
        getLogger().pushIndent();
        releaseUnitVersionInfoMap = loadReleaseUnitVersionInfoMap(filesToAnalyze);
        // The same input list is scanned a second time, now for bundles, so one directory can
        // contribute to both maps.
        bundleVersionInfoMap = loadBundleVersionInfoMap(filesToAnalyze);
        getLogger().popIndent();
        
        // Sets new versions on the VersionInfo objects held in both maps. Nothing is returned; the
        // maps are changed in place.
        updateReleaseUnitAndMemberBundleVersions(releaseUnitVersionInfoMap, bundleVersionInfoMap);
        
        // Reads the new versions back from the same maps to log them and, unless infoOnly is set,
        // to rewrite files.
        writeManifestChanges(releaseUnitVersionInfoMap, bundleVersionInfoMap);
        
        getLogger().log("");
        getLogger().log("");
        getLogger().log("Done");
    }
    
    /**
     * Walks every feature found under the given files and groups the resulting VersionInfo records
     * by component ID. Several versions of one feature each get their own entry in that ID's set.
     */
    protected Map<ComponentID, Set<VersionInfo>> loadReleaseUnitVersionInfoMap(List<File> releaseUnits)
    {
        FeatureIterator iter = new FeatureIterator();
        
        for (File f : releaseUnits)
            iter.addBundleOrDirectory(f);
        
        // TreeMap keeps the IDs sorted, so later phases visit release units in ComponentID order.
        // It is final so the anonymous processor can fill it.
        final Map<ComponentID, Set<VersionInfo>> versionInfoMap = new TreeMap<ComponentID, Set<VersionInfo>>();
        
        // The callbacks share the two fields below. They rely on the processor calling
        // featureStart first and featureEnd last for each feature, one feature at a time.
        new FeatureProcessor(getLogger()) {
            // Record being built for the feature currently being visited; null between features.
            private VersionInfo currentVersionInfo;
            // Set when build properties are reported for the current feature; only features with
            // build properties are kept.
            private boolean featureProject;
            
            @Override
            protected void featureStart(String featurePath) {
                // A fresh record is created for each feature, keyed by its path; later callbacks
                // fill in its changes and descriptor.
                currentVersionInfo = new VersionInfo(featurePath);
                getLogger().log("Analyzing " + currentVersionInfo.getComponentDir() + "...");
                // Matched by the popIndent in featureEnd.
                getLogger().pushIndent();
            }
            
            @Override
            protected void buildPropertiesFound(String projectPathName, Properties buildProps) {
                featureProject = true;
            }
            
            @Override
            protected void changesFileFound(String filePathName, ReleaseUnitChangesFile cf) {
                // Attaches the parsed CHANGES file. If none is found the record keeps null
                // changes, which later produces a warning instead of a version change.
                currentVersionInfo.setChanges(cf);
            }
            
            @Override
            protected void featureFound(String filePathName, ReleaseUnit ru) {
                currentVersionInfo.setComponentDesc(ru);
            }
            
            @Override
            protected void featureEnd(String featurePath) {
                // A feature is recorded only if it had build properties and its descriptor was
                // parsed, since the descriptor supplies both the map key and the current version.
                if (featureProject && currentVersionInfo.getComponentDesc() != null) {
                    Set<VersionInfo> s = versionInfoMap.get(currentVersionInfo.getComponentDesc().getComponentID());
                    if(s == null) {
                        // The TreeSet orders one ID's versions by VersionInfo's ordering; a record
                        // that compares equal to one already present is not added.
                        s = new TreeSet<VersionInfo>();
                        versionInfoMap.put(currentVersionInfo.getComponentDesc().getComponentID(), s);
                    }
                    s.add(currentVersionInfo);
                }

                // Resets the per-feature state so nothing carries over into the next feature.
                currentVersionInfo = null;
                featureProject = false;
                getLogger().popIndent();
            }
               
        }.process(iter);

        return versionInfoMap;
    }
    
    /**
     * Same scan as loadReleaseUnitVersionInfoMap, but for bundles: records with build properties
     * and a parsed manifest are grouped by bundle ID.
     */
    protected Map<ComponentID, Set<VersionInfo>> loadBundleVersionInfoMap(List<File> bundles)
    {
        BundleIterator iter = new BundleIterator();
        
        for (File f : bundles)
            iter.addBundleOrDirectory(f);

        final Map<ComponentID, Set<VersionInfo>> versionInfoMap = new TreeMap<ComponentID, Set<VersionInfo>>();
        
        // As with the feature processor, the shared fields below assume bundleStart, the found
        // callbacks and bundleEnd arrive in that order, one bundle at a time.
        new BundleProcessor(getLogger()) {
            private VersionInfo currentVersionInfo;
            private boolean bundleProject;
            
            protected void bundleStart(String bundlePath) {
                currentVersionInfo = new VersionInfo(bundlePath);
                getLogger().log("Analyzing " + currentVersionInfo.getComponentDir() + "...");
                getLogger().pushIndent();
            }
            
            @Override
            protected void buildPropertiesFound(String projectPathName, Properties buildProps) {
                bundleProject = true;
            }
            
            @Override
            protected void changesFileFound(String filePathName, BundleChangesFile cf) {
                // A missing CHANGES file leaves null here; the release unit pass then warns about
                // the bundle and skips it.
                currentVersionInfo.setChanges(cf);
            }
            
            @Override
            protected void manifestFound(String filePathName, Bundle b) {
                currentVersionInfo.setComponentDesc(b);
            }
            
            @Override
            protected void bundleEnd(String bundlePath) {
                // Only bundles with build properties and a parsed manifest are kept. The
                // manifest's ID is the key that feature member entries are looked up by.
                if (bundleProject && currentVersionInfo.getComponentDesc() != null) {
                    Set<VersionInfo> s = versionInfoMap.get(currentVersionInfo.getComponentDesc().getComponentID());
                    if(s == null) {
                        s = new TreeSet<VersionInfo>();
                        versionInfoMap.put(currentVersionInfo.getComponentDesc().getComponentID(), s);
                    }
                    s.add(currentVersionInfo);
                }

                // Resets the per-bundle state before the next bundle.
                currentVersionInfo = null;
                bundleProject = false;
                getLogger().popIndent();
            }
               
        }.process(iter);

        return versionInfoMap;        
    }
    
    /**
     * For each release unit, tallies how its member bundles changed and sets a new version on each
     * changed member. It then derives the release unit's own new version from those tallies, plus
     * any bundles added or removed. The rules are the same at both levels: incompatible changes
     * bump major, new functionality bumps minor, bug fixes bump service pack, and a previous
     * version of 0.0.0 yields 1.0.0. A bundle that belongs to several release units gets the same
     * new version each time and counts toward each unit.
     */
    private void updateReleaseUnitAndMemberBundleVersions(Map<ComponentID, Set<VersionInfo>> releaseUnitVersionInfoMap,
                                                          Map<ComponentID, Set<VersionInfo>> bundleVersionInfoMap)
    {
        getLogger().log("");
        getLogger().log("");
        getLogger().log("Checking release units for changes...");
        getLogger().pushIndent();

        Set<VersionInfo> svi; 
        for (Map.Entry<ComponentID, Set<VersionInfo>> rue : releaseUnitVersionInfoMap.entrySet()) {
            
            svi = rue.getValue();
            // Each version of a release unit is handled on its own, with fresh tallies.
            for (VersionInfo vi : svi) {
            
                // The feature scan stores a ReleaseUnit descriptor on every record it keeps, and
                // this cast relies on that.
                ReleaseUnit ru = (ReleaseUnit)vi.getComponentDesc();
                // Count of members whose highest change is of each kind; below, only whether each
                // count is nonzero matters.
                int incompatibleChanges = 0;
                int newFunctionalityChanges = 0;
                int bugFixChanges = 0;
                
                Set<VersionInfo> vsi;
                getLogger().log("Checking " + vi.getComponentDir());
                getLogger().pushIndent();
                
                // Each member reference names both a bundle ID and the exact version the feature
                // expects.
                for (BasicComponentInfo mem : ru.getBundles()) {
                    vsi = bundleVersionInfoMap.get(mem.getComponentID());
                    // The member ID is absent from the scanned inputs, so the code warns and
                    // leaves it out of the tallies.
                    if (vsi == null) {
                        getLogger().log(LogWrapper.WARNING, 
                            "member bundle " + 
                            mem.getComponentID() + "\" cannot be found in the supplied list of files and/or directories being analyzed");
                        
                        continue;
                    }
                    
                    VersionInfo memberInfo = null;
                    // Picks the first scanned bundle, in set order, whose manifest version equals
                    // the version the feature references; other versions of the same bundle are
                    // ignored.
                    for (VersionInfo mvi : vsi) {
                        if (mvi.getComponentDesc().getVersion().equals(mem.getVersion())) {
                            memberInfo = mvi;
                            break;
                        }
                    }
                    
                    // The ID exists but not at the referenced version. The warning lists every
                    // scanned version of that ID so the mismatch can be seen.
                    if (memberInfo == null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("member bundle \"");
                        sb.append(mem.getComponentID());
                        sb.append("\" version ");
                        sb.append(mem.getVersion());
                        sb.append(" cannot be");
                        sb.append(" found in the supplied list of files and/or directories being analyzed.  Available versions are:");
                        getLogger().add(sb.toString());
                        getLogger().pushIndent();
                        for (VersionInfo mvi : vsi) {
                            getLogger().add(mvi.getComponentDesc().getVersion());                        
                        }
                        getLogger().popIndent();
                        getLogger().log(LogWrapper.WARNING);
                        continue;
                    }
                    
                    // The bundle scan stores a BundleChangesFile, or null, on every record, and
                    // this cast relies on that.
                    BundleChangesFile bundleChanges = (BundleChangesFile)memberInfo.getChanges();
                
                    // Without a CHANGES file there is no previous version to bump from, so the
                    // member is skipped.
                    if (bundleChanges == null) {
                        getLogger().log(LogWrapper.WARNING, 
                            "member bundle " + 
                            "\"" + mem.getComponentID() + "\" has no CHANGES file");
                        
                        continue;
                    } else if (mem.getComponentID().toString().startsWith("com.tibco.tpcl")) {
                        //hack to handle special versioning case for tpcl
                        if (!isZeroVersion(bundleChanges.getPrevious())) {
                            // For these bundles the change kind comes from comparing the version
                            // the feature references with the previous version in CHANGES, not
                            // from the change counts. Against a previous 2.5.0, a reference of
                            // 3.1.0 counts as incompatible, 2.6.0 as new functionality, and 2.5.1
                            // as a bug fix. Only the release unit tallies change; this branch sets
                            // no new bundle version. A previous 0.0.0, or no increase, skips the
                            // member.
                            if (mem.getVersion().getMajor() > bundleChanges.getPrevious().getMajor()) {
                                incompatibleChanges++;
                            } else if (mem.getVersion().getMinor() > bundleChanges.getPrevious().getMinor()) {
                                newFunctionalityChanges++;
                            } else if (mem.getVersion().getServicePack() > bundleChanges.getPrevious().getServicePack()) {
                                bugFixChanges++;
                            }
                            else
                                continue;
                        }
                        else
                            continue;
                    } else if (bundleChanges.getIncompatibleChanges() == 0 &&
                               bundleChanges.getNewFunctionalityChanges() == 0 &&
                               bundleChanges.getBugFixChanges() == 0) {
                        //if there are no changes in the current member bundle, skip it
                        continue;
                    } else if (isZeroVersion(bundleChanges.getPrevious())) {
                        //if this is an initial bundle commit, set the version to 1.0
                        memberInfo.setNewVersion(new VersionNumber(1, 0, 0, "qualifier"));
                        //do not cause additional revs of the parent release unit
                        continue;
                    } else if (bundleChanges.getIncompatibleChanges() > 0) {
                        //increment the member bundle major version, which is incompatible
                        incompatibleChanges++;
                        // Incompatible takes precedence over the other counts: a previous 2.3.4
                        // becomes 3.0.0 with the qualifier string, resetting minor and service
                        // pack.
                        memberInfo.setNewVersion(new VersionNumber(bundleChanges.getPrevious().getMajor()+1, 0, 0, "qualifier"));
                    } else if (bundleChanges.getNewFunctionalityChanges() > 0) {
                        //increment the member bundle minor version
                        newFunctionalityChanges++;
                        // A previous 2.3.4 becomes 2.4.0, with the service pack reset.
                        memberInfo.setNewVersion(new VersionNumber(bundleChanges.getPrevious().getMajor(), 
                                                              bundleChanges.getPrevious().getMinor()+1,
                                                              0,
                                                              "qualifier"));
                    } else if (bundleChanges.getBugFixChanges() > 0) {
                        //increment the member bundle service pack
                        bugFixChanges++;
                        // A previous 2.3.4 becomes 2.3.5.
                        memberInfo.setNewVersion(new VersionNumber(bundleChanges.getPrevious().getMajor(),
                                                                  bundleChanges.getPrevious().getMinor(),
                                                              bundleChanges.getPrevious().getServicePack()+1,
                                                              "qualifier"));
                    }
                }
                
                // The feature scan stores a ReleaseUnitChangesFile, or null, on each record.
                ReleaseUnitChangesFile ruChanges = (ReleaseUnitChangesFile)vi.getChanges();
                
                // Without a release unit CHANGES file, the member bundle versions computed above
                // still stand, but the release unit itself gets no new version.
                if (ruChanges == null) {
                    getLogger().log(LogWrapper.WARNING, "release unit has no CHANGES file");
                } else if (incompatibleChanges > 0 || 
                    newFunctionalityChanges > 0 || 
                    bugFixChanges > 0 ||
                    ruChanges.getRemoveBundleChanges() != 0 ||
                    ruChanges.getAddBundleChanges() != 0){
                    //for initial releases, set the release unit version to 1.0
                    if (isZeroVersion(ruChanges.getPrevious())) {
                        // A first release becomes 1.0.0 whichever kind of change triggered the
                        // update.
                        vi.setNewVersion(new VersionNumber(1,0, 0, "qualifier"));
                    } else if (ruChanges.getRemoveBundleChanges() > 0 || incompatibleChanges > 0) {
                        //increment the release unit major version, which is incompatible
                        vi.setNewVersion(new VersionNumber(ruChanges.getPrevious().getMajor()+1, 0, 0, "qualifier"));
                    } else if (ruChanges.getAddBundleChanges() > 0 || newFunctionalityChanges > 0) {
                        //increment the release unit minor version
                        vi.setNewVersion(new VersionNumber(ruChanges.getPrevious().getMajor(), 
                                                      ruChanges.getPrevious().getMinor()+1,
                                                      0,
                                                      "qualifier"));
                    } else if (bugFixChanges > 0) {
                        //increment the release unit service pack
                        vi.setNewVersion(new VersionNumber(ruChanges.getPrevious().getMajor(),
                                                      ruChanges.getPrevious().getMinor(),
                                                      ruChanges.getPrevious().getServicePack()+1,
                                                      "qualifier"));
                    }
                }
                
                // Closes the indent opened for this release unit before its members were checked.
                getLogger().popIndent();
            }
        }
        
        getLogger().popIndent();
        
    }
    /**
     * Compares each computed version with the current one. Higher versions are logged and, unless
     * infoOnly is set, written; lower ones only produce a warning; equal ones, and records with no
     * new version, are passed over silently. Release units are handled before bundles, but the
     * feature rewrite reads member versions from bundleVersionInfoMap. So feature.xml member
     * references get the new bundle versions even though bundle manifests are written afterwards.
     */
    private void writeManifestChanges(Map<ComponentID, Set<VersionInfo>> releaseUnitVersionInfoMap,
                                      Map<ComponentID, Set<VersionInfo>> bundleVersionInfoMap)
    {
        getLogger().log("");
        getLogger().log("");
        if (infoOnly) {
            getLogger().log("Describing changes to release unit and bundle manifests (no changes will be written)...");
        } else { 
            getLogger().log("Writing updated release unit and bundle manifests...");
        }
        getLogger().pushIndent();
        
        for (Set<VersionInfo> rusvi : releaseUnitVersionInfoMap.values()) {
            for (VersionInfo vi : rusvi) {
                // Records with no computed version are skipped, such as unchanged ones or those
                // without a CHANGES file.
                if (vi.getNewVersion() == null){
                    continue;
                }
                // compareTo decides the direction, so a version equal to the current one falls
                // through both branches and nothing is logged.
                if (vi.getNewVersion().compareTo(vi.getComponentDesc().getVersion()) > 0) {
                    getLogger().log("Release unit " + vi.getComponentDesc().getComponentID() + 
                                    " version changing from " + vi.getComponentDesc().getVersion() + 
                                    " to " + vi.getNewVersion());
                    // The bundle map is passed along so the member plugin versions inside
                    // feature.xml can be updated in the same rewrite.
                    if (!infoOnly)
                        writeReleaseUnitManifestChanges(vi.getComponentDir(), vi.getComponentDesc().getVersion(), 
                                                        vi.getNewVersion(), bundleVersionInfoMap);
                             
                } else if (vi.getNewVersion().compareTo(vi.getComponentDesc().getVersion()) < 0) {
                    //calculated version is lower than the current one; leave the manifest alone
                    getLogger().log(LogWrapper.WARNING, 
                                    "release unit " + vi.getComponentDesc().getComponentID() + 
                                    " calculated version " + vi.getNewVersion() + 
                                    " is less than current " + vi.getComponentDesc().getVersion() +
                                    ", no update will be performed");
                }
            }
        }

        for (Set<VersionInfo> memberVersionInfo : bundleVersionInfoMap.values()) {
            for (VersionInfo vi : memberVersionInfo) {
                // Bundles with no computed version are skipped.
                if (vi.getNewVersion() == null ||
                    vi.getNewVersion() == null) 
                    continue;

                if (vi.getNewVersion().compareTo(vi.getComponentDesc().getVersion()) > 0) {
                    getLogger().log("Bundle " + vi.getComponentDesc().getComponentID() + 
                                    " version changing from " + vi.getComponentDesc().getVersion() + 
                                    " to " + vi.getNewVersion());
                    // Rewrites the bundle's Bundle-Version, plus the versions on its exported
                    // packages that match the old version.
                    if (!infoOnly)
                        writeBundleManifestChanges(vi.getComponentDir(), vi.getComponentDesc().getVersion(), 
                                                   vi.getNewVersion());
                             
                } else if (vi.getNewVersion().compareTo(vi.getComponentDesc().getVersion()) < 0) {
                    //calculated version is lower than the current one; leave the manifest alone
                    getLogger().log(LogWrapper.WARNING, 
                                    "Bundle " + vi.getComponentDesc().getComponentID() + 
                                    " calculated version " + vi.getNewVersion() + 
                                    " is less than current " + vi.getComponentDesc().getVersion() +
                                    ", no update will be performed");
                }
            }
        }
        
        getLogger().popIndent();
    }
    
    /**
     * Rewrites feature.xml in ruDir with a character scanner whose state carries over from line to
     * line, so elements and attributes may span lines. It sets the feature element's version to
     * newVersion. For each plugin element it looks up the id in bundleVersionInfoMap, finds the
     * scanned bundle whose current version equals the plugin's version attribute, and substitutes
     * that bundle's new version if it has one. A plugin's id must come before its version for the
     * version to be rewritten.
     */
    private void writeReleaseUnitManifestChanges(File ruDir, final VersionNumber oldVersion, final VersionNumber newVersion, final Map<ComponentID, Set<VersionInfo>> bundleVersionInfoMap)
    {
        new FileUpdater(getLogger(), ruDir, FEATURE_FILE, TEMP_FEATURE_FILE) {
            
            // Feature states: before the feature tag, inside it, and just past its version name
            // while waiting for the value's opening quote.
            private static final int PRE_FEATURE = 0;
            private static final int IN_FEATURE = 1;
            private static final int IN_FEATURE_VERSION = 2;
            // Plugin states: between elements, inside a plugin tag, and just past its version or
            // id name while waiting for the opening quote.
            private static final int PRE_PLUGIN = 3;
            private static final int IN_PLUGIN = 4;
            private static final int IN_PLUGIN_VERSION = 5;
            private static final int IN_PLUGIN_ID = 6;
            
            // A field rather than a local, so the state carries over to the next line passed in.
            private int state = PRE_FEATURE;
            // Scanned versions for the current plugin's id. It is set when the id is read and
            // cleared once the version has been handled.
            private Set<VersionInfo> currentMemberVersionInfo;
            
            public String maybeRewriteLine(String line)
            {
                // Quote tracking is per line, so a quoted value split across lines is not
                // followed.
                boolean inQuote = false;
                
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    
                    // A quote inside a quoted value ends it, unless a backslash comes just before
                    // it. Outside a value, in one of the waiting states, a quote starts the value
                    // to be read or replaced.
                    if (c == '"') {
                        if (inQuote) {
                            if (i < 1 || line.charAt(i-1) != '\\')
                                inQuote = false;
                        } else if (state == IN_FEATURE_VERSION) {
                            //replace version attribute with new version
                            int endQuoteIdx = line.indexOf('"', i+1);
                            // The value must be non-empty and closed on the same line. For
                            // version="" or a missing closing quote, a warning is logged and the
                            // line is left as it is.
                            if (endQuoteIdx == -1 || (i+1) >= endQuoteIdx) {
                                logger.log(LogWrapper.WARNING, inFile.getAbsolutePath() + " has a malformed version attribute and cannot be updated");
                            } else {
                                // Keeps both quotes and replaces only the text between them with
                                // newVersion's string form.
                                line = line.substring(0, i+1) + newVersion + line.substring(endQuoteIdx);
                            }
                            // After the feature version only plugin elements matter; the rest of
                            // this line is returned without further scanning.
                            state = PRE_PLUGIN;
                            return line;
                        } else if (state == IN_PLUGIN_ID) {
                            //set reference to member plugin's version info
                            int endQuoteIdx = line.indexOf('"', i+1);
                            // Malformed id: the code warns, goes back to looking for the next
                            // plugin, and leaves the line unchanged.
                            if (endQuoteIdx == -1 || (i+1) >= endQuoteIdx) {
                                logger.log(LogWrapper.WARNING, inFile.getAbsolutePath() + " has a malformed member plugin ID attribute");
                                state = PRE_PLUGIN;
                                return line;
                            } else {
                                // The raw attribute text becomes the key into the bundle map, so
                                // it must match the bundle's manifest ID exactly.
                                ComponentID memberID = new ComponentID(line.substring(i+1, endQuoteIdx));
                                currentMemberVersionInfo = bundleVersionInfoMap.get(memberID);
                                // Unknown plugin ID: there is nothing to update it with, so the
                                // scanner moves on to the next plugin.
                                if (currentMemberVersionInfo == null) {
                                    logger.log(LogWrapper.WARNING, 
                                        inFile.getAbsolutePath() +
                                        " has an unknown member plugin \"" + memberID +
                                        "\", which cannot be updated");
                                    
                                    state = PRE_PLUGIN;
                                    return line;
                                }
                            }
                            // Back inside the plugin tag to look for its version. With the loop
                            // increment, scanning resumes two characters past the closing quote.
                            state = IN_PLUGIN;
                            i = endQuoteIdx+1;
                            // The id value has been consumed here, so the scanner is not inside a
                            // quote.
                            inQuote = false;
                        } else if (state == IN_PLUGIN_VERSION) {
                            //replace version attribute with the member's new version, if it has one
                            int endQuoteIdx = line.indexOf('"', i+1);
                            if (endQuoteIdx == -1 || (i+1) >= endQuoteIdx) {
                                logger.log(LogWrapper.WARNING, inFile.getAbsolutePath() + " has a malformed version attribute and cannot be updated");
                            } else if (currentMemberVersionInfo != null){
                                // Parses the declared version so it can be compared with each
                                // scanned version of this plugin.
                                VersionNumber currentVersion = new VersionNumber(line.substring(i+1, endQuoteIdx));
                                VersionInfo memberInfo = null;
                                for (VersionInfo vi : currentMemberVersionInfo) {
                                    if (vi.getComponentDesc().getVersion().equals(currentVersion)) {
                                        memberInfo = vi;
                                        break;
                                    }
                                }
                                
                                // The line changes only for a matching bundle that has a computed
                                // new version; otherwise the declared version stays.
                                if (memberInfo != null &&
                                    memberInfo.getNewVersion() != null) {
                                    line = line.substring(0, i+1) + memberInfo.getNewVersion() + line.substring(endQuoteIdx);
                                }
                            }
                            // This plugin is fully handled. The state and member set are reset for
                            // the next plugin, and the rest of the line is not scanned.
                            state = PRE_PLUGIN;
                            currentMemberVersionInfo = null;
                            return line;
                        } else {
                            // Some other quoted value begins; its contents are ignored until its
                            // closing quote.
                            inQuote = true;
                        }
                    } else if (!inQuote && c == '<' && state == PRE_FEATURE && ((line.length()-i) >= FEATURE_ELT.length()) &&
                               line.substring(i, i+FEATURE_ELT.length()).equalsIgnoreCase(FEATURE_ELT)) {
                        state = IN_FEATURE;
                        // Skips past the tag name; the loop increment then moves one character
                        // further.
                        i += FEATURE_ELT.length();
                    } else if (!inQuote && c == VERSION_ATTR.charAt(0) && state == IN_FEATURE && line.length()-i > VERSION_ATTR.length() &&
                               line.substring(i, i+VERSION_ATTR.length()).equalsIgnoreCase(VERSION_ATTR)) {
                        state = IN_FEATURE_VERSION;
                        // Jumps to the character after the attribute name, which the loop
                        // increment also skips. So with version="x" the next character examined is
                        // the opening quote.
                        i += VERSION_ATTR.length();
                    } else if (!inQuote && c == '>' && state == IN_FEATURE) {
                        // The feature's opening tag closed without a version attribute being seen;
                        // from here on, plugin elements are searched for.
                        state = PRE_PLUGIN;
                    } else if (!inQuote && c == '>' && state == IN_PLUGIN) {
                        // The plugin tag ended; the scanner looks for the next one.
                        state = PRE_PLUGIN;
                    } else if (!inQuote && c == '<' && state == PRE_PLUGIN && ((line.length()-i) >= PLUGIN_ELT.length()) &&
                               line.substring(i, i+PLUGIN_ELT.length()).equalsIgnoreCase(PLUGIN_ELT)) {
                        state = IN_PLUGIN;
                        i += PLUGIN_ELT.length();
                    } else if (!inQuote && c == ID_ATTR.charAt(0) && state == IN_PLUGIN && line.length()-i > ID_ATTR.length() &&
                               line.substring(i, i+ID_ATTR.length()).equalsIgnoreCase(ID_ATTR)) {
                           // Same skip as for version: with id="a.b" the next character examined
                           // is the opening quote.
                           state = IN_PLUGIN_ID;
                           i += ID_ATTR.length();
                    } else if (!inQuote && c == VERSION_ATTR.charAt(0) && state == IN_PLUGIN && line.length()-i > VERSION_ATTR.length() &&
                               line.substring(i, i+VERSION_ATTR.length()).equalsIgnoreCase(VERSION_ATTR)) {
                        state = IN_PLUGIN_VERSION;
                        i += VERSION_ATTR.length();
                    }
                }
                // Reached when no value was rewritten on this line; the line is returned as read,
                // and only the state may have changed.
                return line;
            }            

        }.update();
    }
    
    /**
     * Rewrites META-INF/MANIFEST.MF in the bundle directory. The Bundle-Version header gets
     * newVersion. The Export-Package header is gathered with its continuation lines and rebuilt so
     * every package has a version attribute. Existing package versions equal to oldVersion in
     * major, minor and service pack are replaced by newVersion without its qualifier; other
     * existing versions are left alone, and packages with none get the new version added.
     */
    private void writeBundleManifestChanges(File ruDir, final VersionNumber oldVersion, final VersionNumber newVersion)
    {
        new FileUpdater(getLogger(), ruDir, MANIFEST_FILE, TEMP_MANIFEST_FILE) {
            
            // Per-clause states: reading the package name, past a semicolon looking for the
            // version name, and past that name waiting for the value's opening quote.
            private static final int IN_PACKAGE = 0;
            private static final int PRE_VERSION = 1;
            private static final int IN_PACKAGE_VERSION = 2;
            
            // A field, so the state carries over between calls to addPackageVersions.
            private int state = IN_PACKAGE;
            // True once the current clause has a version attribute; it decides whether a version
            // clause must be added when the clause ends.
            private boolean foundVersion = false;
            // Accumulates the Export-Package value across its lines, without the header prefix or
            // the leading continuation space.
            private StringBuilder exportPackageList = new StringBuilder();
            // True while continuation lines of Export-Package are being gathered.
            private boolean exportingPackage;
            
            public String maybeRewriteLine(String line)
            {
                // The whole header line becomes the prefix plus newVersion, so anything else that
                // followed the prefix on that line is replaced.
                if (line.regionMatches(true, 0, BUNDLE_VERSION_PREFIX, 0, BUNDLE_VERSION_PREFIX.length())) {
                    return BUNDLE_VERSION_PREFIX + newVersion;
                } else if (line.regionMatches(true, 0, EXPORT_PACKAGE_PREFIX, 0, EXPORT_PACKAGE_PREFIX.length())) {
                    // Returning null suppresses the original header line; the rebuilt header is
                    // written once its last continuation line has been seen.
                    exportingPackage = true;
                    exportPackageList.append(line.substring(EXPORT_PACKAGE_PREFIX.length()));
                    return null;
                } else if (exportingPackage) {
                    // Manifest continuation lines begin with a single space, which is removed
                    // before joining so a value wrapped mid-token rejoins intact.
                    if (line.startsWith(" ")) {
                        exportPackageList.append(line.substring(1));
                        return null;
                    }
                    else {
                        // The first line that is not a continuation ends the header. The rebuilt
                        // header and this line are returned together so neither is lost.
                        exportingPackage = false;
                        return EXPORT_PACKAGE_PREFIX + addPackageVersions(exportPackageList.toString()) + '\n' + line;
                    }
                } 
                
                return line;
            }
            
            // An Export-Package header that ends the file is still pending here.
            public String finish()
            {
                return exportingPackage ? EXPORT_PACKAGE_PREFIX + addPackageVersions(exportPackageList.toString()) : null;
            }
            
            // Walks the joined package list once, editing it as it goes. Each comma becomes ",\n "
            // so every package starts a new continuation line, and a version clause is inserted
            // before the comma if the package had none. For example, a.b,c.d;version="1.0.0" with
            // oldVersion 1.0.0 becomes a.b;version="N",\n c.d;version="N", where N is the new
            // version without qualifier. The parameter hides the field of the same name, so only
            // this local string is edited.
            private String addPackageVersions(String exportPackageList)
            {
                boolean inQuote = false;
                // Package versions take the bundle's new major, minor and service pack, with a
                // null qualifier.
                VersionNumber newPackageVersion = new VersionNumber(newVersion.getMajor(), newVersion.getMinor(), newVersion.getServicePack(), null);
                
                for (int i = 0; i < exportPackageList.length(); i++) {
                    char c = exportPackageList.charAt(i);
                    
                    // As in the feature scanner, quotes open and close values; the quote after a
                    // version name starts the value to compare and perhaps replace.
                    if (c == '"') {
                        if (inQuote) {
                            if (i < 1 || exportPackageList.charAt(i-1) != '\\') 
                                inQuote = false;
                        } else if (state == IN_PACKAGE_VERSION) {
                            //replace version attribute with new package version if it matches the old bundle version
                            int endQuoteIdx = exportPackageList.indexOf('"', i+1);
                            // An empty or unclosed version value stops the scan of the rest of the
                            // list after a warning; edits already made are kept.
                            if (endQuoteIdx == -1 || (i+1) >= endQuoteIdx) {
                                logger.log(LogWrapper.WARNING, inFile.getAbsolutePath() + " has a malformed package version attribute and cannot be updated");
                                i = exportPackageList.length();
                            } else {
                                // Compared on major, minor and service pack only, so a qualifier
                                // on either side is ignored.
                                VersionNumber currentVersion = new VersionNumber(exportPackageList.substring(i+1, endQuoteIdx));
                                if (currentVersion.getMajor() == oldVersion.getMajor() &&
                                    currentVersion.getMinor() == oldVersion.getMinor() &&
                                    currentVersion.getServicePack() == oldVersion.getServicePack()) {
                                    exportPackageList = exportPackageList.substring(0, i+1) + newPackageVersion + exportPackageList.substring(endQuoteIdx);
                                    // The replacement may differ in length, so the closing quote's
                                    // index is recomputed in the edited string before scanning
                                    // resumes past it.
                                    endQuoteIdx = i + 1 + newPackageVersion.toString().length();
                                }
                                // The loop increment then steps past the closing quote.
                                i = endQuoteIdx;
                            }
                            
                            state = IN_PACKAGE;
                        } else {
                            inQuote = true;
                        }
                    } else if (!inQuote && Character.isWhitespace(c)) {
                        // Whitespace outside quotes is ignored.
                        continue;
                    } else if (!inQuote && c == ';' && state == IN_PACKAGE) {
                        // A semicolon starts the attributes and directives of the current package.
                        state = PRE_VERSION;
                    } else if (!inQuote && c == VERSION_ATTR.charAt(0) && state == PRE_VERSION && exportPackageList.length()-i > VERSION_ATTR.length() &&
                               exportPackageList.substring(i, i+VERSION_ATTR.length()).equalsIgnoreCase(VERSION_ATTR)) {
                        state = IN_PACKAGE_VERSION;
                        foundVersion = true;
                        // Skips the name; the loop increment also skips the next character,
                        // normally the equals sign.
                        i += VERSION_ATTR.length();
                    } else if (!inQuote && c == ',') {
                        // A comma outside quotes ends a package clause.
                        String versionClause;
                        if (foundVersion) {
                            // The clause already has a version, so only the line break is added,
                            // and the flag is reset for the next package.
                            versionClause = "";
                            foundVersion = false;
                        } else {
                            versionClause = ";version=\"" + newPackageVersion + '"';
                        }
                        // Inserts the clause before the comma and turns the comma into ",\n ",
                        // which is a comma followed by a continuation line break.
                        exportPackageList = exportPackageList.substring(0, i) + versionClause + ",\n " + exportPackageList.substring(i+1);
                        state = IN_PACKAGE;
                        // Moves i to the space after the inserted newline; the loop increment then
                        // lands on the first character of the next package.
                        i += versionClause.length() + 2;
                    }
                }
                
                // The last clause has no trailing comma, so a missing version is added here.
                if (!foundVersion)
                    exportPackageList = exportPackageList + ";version=\"" + newPackageVersion + '"';
                    
                return exportPackageList;
            }
            
        }.update();
    }
    
    //true for version 0.0.0
    private boolean isZeroVersion(VersionNumber v)
    {
        // Only major, minor and service pack are checked; the qualifier plays no part.
        if (v.getMajor() == 0 && v.getMinor() == 0 && v.getServicePack() == 0)
            return true;
        
        return false;
    }
    
    /**
     * Edits one file through a temp file. Subclasses supply maybeRewriteLine, which is called once
     * per line in file order, so it may keep state across lines. They may also override finish to
     * emit text held back until the end of the file.
     */
    private abstract class FileUpdater 
    {
        /**
         * Exposed to subclasses for their warnings.
         */
        protected LogWrapper logger;
        /**
         * The file being edited, resolved against the component directory; subclasses use its path
         * in their messages.
         */
        protected File inFile;
        /**
         * Prefix for the temp file's name.
         */
        private String tempLeaf;
        
        public FileUpdater(LogWrapper logger, File dir, String file, String tempLeaf)
        {
            this.inFile = new File(dir, file);
            this.tempLeaf = tempLeaf;
            this.logger = logger;
        }
        
        /**
         * Receives each line without its terminator. The returned text is written followed by a
         * platform line separator, and null drops the line.
         */
        public abstract String maybeRewriteLine(String line);

        // Returns any text still held back at the end of the file, or null.
        public String finish()
        {
            return null;
        }

        /**
         * Streams inFile through maybeRewriteLine into a temp file and appends finish's output. It
         * then deletes the original and renames the temp file into its place. On an I/O error
         * while streaming, the temp file is deleted, the error is logged and the original is left
         * as it was.
         */
        public void update() {    
        
            File outFile = null;
            BufferedReader bufReader = null;
            BufferedWriter bufWriter = null;
            FileReader inReader = null;
            FileWriter outWriter = null;
            try {
                inReader = new FileReader(inFile);
                bufReader = new BufferedReader(inReader);
                
                // The temp file is created in the original's directory, so the later rename does
                // not move it to another directory.
                outFile = File.createTempFile(tempLeaf, ".tmp", inFile.getAbsoluteFile().getParentFile());
                outWriter = new FileWriter(outFile);
                bufWriter = new BufferedWriter(outWriter);
                
                String line;
                while ((line = bufReader.readLine()) != null) {
                    // A null from the hook drops the line; non-null text may itself contain
                    // several lines.
                    if((line = maybeRewriteLine(line)) != null) {
                        bufWriter.write(line);
                        bufWriter.newLine();
                    }
                }
                // Lets a subclass emit content it was still holding when the input ended.
                if ((line = finish()) != null) {
                    bufWriter.write(line);
                    bufWriter.newLine();
                }
                
                bufReader.close();
                // Cleared after closing so the error path does not close the reader again.
                inReader = null;
                bufWriter.flush();
                bufWriter.close();
                // Likewise marks the writer as already closed.
                outWriter = null;
                
            } catch (IOException e) {
                // Closes only what is still open. Close failures are ignored because an error is
                // already being reported.
                if (inReader != null) {
                    try { inReader.close(); } catch (IOException e2) {}
                }
                
                if (outWriter != null) {
                    try { outWriter.close(); } catch (IOException e2) {}
                }
                
                // Removes the partial output so no half-written temp file is left behind.
                if (outFile != null)
                    outFile.delete();
                logger.log(LogWrapper.ERROR, "I/O error updating " + inFile.getAbsolutePath() + ": " + e);
                return;
            }
            
            //rename the temporary (edited) file over the input (original) file
            if (!inFile.delete()) {
                // The delete comes first because File.renameTo depends on the platform and may
                // fail when the target exists. If the delete fails, the original stays and the
                // temp copy is removed.
                logger.log(LogWrapper.ERROR, inFile.getAbsolutePath() + " could not be deleted prior to temp rename, update failed");
                outFile.delete();
                return;
            }
            
            if (!outFile.renameTo(inFile)) {
                logger.log(LogWrapper.ERROR, outFile.getAbsolutePath() + " could not be renamed to " + inFile.getAbsolutePath());
            }
        } 
    }
    
}
