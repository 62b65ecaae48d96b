/*
 * Builds a feature manifest from a set of member bundles and writes it either as feature XML to a
 * file or as a readable summary to the logger. The setters store inputs in fields, and execute
 * reads them; execute checks those inputs and loads two lookups, one from bundle ID and version to
 * the features that hold that bundle and one from component ID to known bundles. It then scans the
 * member bundles into a release unit, resolves each member's package imports and bundle
 * dependencies to providing bundles, and turns every non-member provider into a dependency on one
 * feature that holds it. The member scan adds the members to the same bundle map that is used to
 * resolve dependencies.
 */
package com.tibco.devtools.archivist.tools.command;

import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.eventgen.BasicComponentInfo;
import com.tibco.devtools.common.eventgen.Bundle;
import com.tibco.devtools.common.eventgen.BundleDependency;
import com.tibco.devtools.common.eventgen.BundleProcessor;
import com.tibco.devtools.common.eventgen.ExportedPackage;
import com.tibco.devtools.common.eventgen.ImportedPackage;
import com.tibco.devtools.common.eventgen.OwnedData;
import com.tibco.devtools.common.eventgen.ReleaseUnit;
import com.tibco.devtools.common.eventgen.ReleaseUnitDependency;
import com.tibco.devtools.common.iterator.BundleIterator;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a feature manifest from member bundles. Each imported package and bundle dependency is
 * resolved to a providing bundle and, unless that bundle is a member, to the feature that holds it,
 * and each such feature becomes a feature dependency.
 */
public class MakeFeatureCommand extends FeatureCommand {

    /**
     * Help text that execute logs in place of doing any work when help is requested.
     */
    private static final String HELP = 
        "-------------------------------------------------------------------------\n" +
        "makeFeature\n" +
        "\n" +
        "    Create a feature manifest file given a set of JAR files to analyze.\n" +
        "    The command finds all package dependencies in the JAR files and maps them to components\n" +
        "    that export those packages.  It then maps the components to features containing those\n" +
        "    components and writes out a skeletal feature manifest.  If no output file name is specified\n" +
        "    a summary is written to the console.\n" +
        "\n" +
        "    Arguments:\n" +
        "\n" +
        "        -featureDependencies < file>...<fileN> = One or more feature JARs, directories of same, or directories containing feature.xml data\n" +
        "        used to build up a feature registry that maps features to bundles\n" +
        "        -bundleDependencies < file>...<fileN> = One or more bundle JARs, directories of same, or directories containing manifest.mf data\n" +
        "        used to determine providers of member package imports.  This list will be combined with the -featureMembers bundles below\n" +
        "        -featureMembers < file>...<fileN> = One or more bundle JARs, or directories of same, used to find bundles to add to the\n" +
        "\n" +
        "      feature whose manifest is being created.\n" +
        "\n" +
        "        -outputFile < file> = The file to which feature.xml data will be written.  If not specified, data is written to console\n" +
        "\n" +
        "        -id <name> = Desired feature ID.  If not specified and an output file is specified, ID will be a default value.\n" +
        "\n" +
        "        -version <version> = Desired feature version.  If not specified and an output file is specified, version will be a default value.\n" +
        "\n" +
        "    Examples:\n" +
        "\n" +
        "        makeFeature -featureDependencies foo/feature.jar foo/featureDir\n" +
        "          foo/bundleDir -featureMembers featureMember1.jar featureMember2.jar foo/bundlesDir\n" +
        "          -outputFile /temp/feature.xml -id a.b.feature -version 1.0.0\n";
    
    /**
     * Member bundle JARs or directories passed to setFeatureMembers; execute requires at least one
     * entry.
     */
    private List<File> filesToAnalyze;
    /**
     * Feature and bundle sources used only to resolve providers; execute replaces a null list with
     * an empty one.
     */
    private List<File> featureDependencies;
    private List<File> bundleDependencies;
    
    public MakeFeatureCommand(LogWrapper logger) {
        super(logger);
    }
    
    /**
     * These setters only store values; execute checks nothing until it runs, so every setter must
     * be called before execute.
     */
    public void setId(ComponentID id) {
        this.id = id;
    }
    
    public void setVersion(VersionNumber version) {
        this.version = version;
    }
    
    public void setOutputFile(File featureFile) {
        this.featureFile = featureFile;
    }
    
    public void setFeatureDependencies(List<File> featureDependencies) {
        this.featureDependencies = featureDependencies;
    }
    
    public void setBundleDependencies(List<File> bundleDependencies) {
        this.bundleDependencies = bundleDependencies;
    }
    
    public void setFeatureMembers(List<File> filesToAnalyze) {
        this.filesToAnalyze = filesToAnalyze;
    }

    /**
     * Help short-circuits before any checks. Otherwise every path is checked to exist before
     * anything is loaded, so a single missing file raises a Fault and no manifest is produced.
     */
    @Override
    public void execute() {
        if (isHelping()) {
            getLogger().log(HELP);
            return;
        }
        if (filesToAnalyze == null || filesToAnalyze.size() == 0) {
            throw new Fault("no feature members to analyze");
        }
        // The id and version fields start with defaults, so these messages appear only when null
        // was passed to setId or setVersion.
        if (featureFile != null && id == null) {
            getLogger().log(LogWrapper.INFO, "ID argument is missing, using a default value");
        }
        if (featureFile != null && version == null) {
            getLogger().log(LogWrapper.INFO, "Version argument is missing, manifest will contain a default value");
        }
        // A null dependency list is replaced with an empty one, so a run with members only still
        // works; every dependency then goes unresolved and produces a warning.
        if (featureDependencies == null) {
            featureDependencies = new ArrayList<File>();
        }
        for (File f : featureDependencies) {
            if (!f.exists()) {
                throw new Fault("file " + f.getAbsolutePath() + " does not exist");
            }
        }
        if (bundleDependencies == null) {
            bundleDependencies = new ArrayList<File>();
        }
        for (File f : bundleDependencies) {
            if (!f.exists()) {
                throw new Fault("file " + f.getAbsolutePath() + " does not exist");
            }
        }
        for (File memberFile : filesToAnalyze) {
            if (!memberFile.exists()) {
                throw new Fault("file " + memberFile.getAbsolutePath() +" does not exist");
            }
        }
                    
        if (featureFile == null) {
            getLogger().log(LogWrapper.INFO, "No manifest output file provided, writing manifest summary to console");
        } else {
            getLogger().log(LogWrapper.INFO, "Will write feature manifest to " +featureFile.getAbsolutePath());
        }
        
        getLogger().log("Loading feature dependency sources...");
        getLogger().pushIndent();
        // Keys are bundle ID and version joined by makeBundleKey; each value is the set of
        // features that list that exact bundle version.
        Map<String, Set<ReleaseUnit>> bundleToRUMap = loadReleaseUnitStringMap(featureDependencies);
        getLogger().popIndent();
        
        getLogger().log("Loading bundle dependency sources...");
        getLogger().pushIndent();
        // This map is filled with the bundle dependencies here, and createReleaseUnit later adds
        // the member bundles to it, so members can also satisfy each other's imports.
        Map<ComponentID, Set<Bundle>> bundleMap = loadBundleMap(bundleDependencies, false);
        getLogger().popIndent(); 

        getLogger().log("");
        getLogger().log("");
        getLogger().log("Creating feature manifest...");
        getLogger().pushIndent();
        ReleaseUnit ru = createReleaseUnit(filesToAnalyze, bundleToRUMap, bundleMap, id, version);
        getLogger().popIndent();
        
        outputFeatureManifest(featureFile, ru);
    }
    
    /**
     * Scans the members, adds each member to the feature at a "qualifier" version, then resolves
     * dependencies and adds one feature dependency per required feature. The bundleMap argument is
     * changed by this call.
     */
    private ReleaseUnit createReleaseUnit(List<File> filesToAnalyze, 
            Map<String, Set<ReleaseUnit>> bundleToRUMap,
            final Map<ComponentID, Set<Bundle>> bundleMap,
            ComponentID id,
            VersionNumber version) {
        BundleIterator iter = new BundleIterator();
        
        for (File f : filesToAnalyze) {
            iter.addBundleOrDirectory(f);
        }
        
        ReleaseUnit releaseUnit = new ReleaseUnit();
        releaseUnit.setComponentID(id);
        releaseUnit.setVersion(version);
        releaseUnit.setVendor("TIBCO Software Inc.");
        
        // Holds one bundle per member component ID, the highest version seen; only these bundles
        // become feature entries and count as members.
        final Map<ComponentID, Bundle> memberInfo = new HashMap<ComponentID, Bundle>();
        
        BundleProcessor processor = new BundleProcessor(getLogger()) {
            
            @Override
            protected void manifestFound(String filePathName, Bundle b) {
                // If two member JARs share an ID, for example at 1.0.0 and 1.2.0, the 1.2.0 bundle
                // is kept whatever order they are found in.
                Bundle mem = memberInfo.get(b.getComponentID());
                if (mem == null ||
                    mem.getVersion().compareTo(b.getVersion()) < 0) {
                    memberInfo.put(b.getComponentID(), b);
                }
                // Unlike memberInfo, every found version is added to the shared bundle map, so
                // every scanned version is a candidate provider.
                Set<Bundle> mems = bundleMap.get(b.getComponentID());
                if (mems == null) {
                    mems = new HashSet<Bundle>();
                    bundleMap.put(b.getComponentID(), mems);
                }
                mems.add(b);
            }
        
        };
        
        // Runs manifestFound once per manifest the iterator yields; memberInfo and bundleMap are
        // complete only after this returns.
        processor.process(iter);
        
        Set<ReleaseUnit> requiredRUDependencies = new HashSet<ReleaseUnit>();
        
        // Each member goes into the feature at its major.minor.servicePack with the "qualifier"
        // qualifier, and its dependencies are resolved against the bundle map, which includes the
        // members.
        for (Bundle memberBundle : memberInfo.values()) {
            BasicComponentInfo ruMem = new BasicComponentInfo();
            ruMem.setComponentID(memberBundle.getComponentID());
            ruMem.setVersion(new VersionNumber(
                    memberBundle.getVersion().getMajor(),
                    memberBundle.getVersion().getMinor(),
                    memberBundle.getVersion().getServicePack(),
                    "qualifier"));
            releaseUnit.getBundles().add(ruMem);
            // The package provider map is rebuilt from bundleMap, which now includes the members.
            // It is keyed by package name, as findBestBundles looks it up. Every member adds to
            // the same requiredRUDependencies set, so a feature is listed once even if several
            // members need it.
            updateRUDependencies(memberBundle, memberInfo.values(), requiredRUDependencies, bundleToRUMap, bundleMap, loadPackageProviderMap(bundleMap));
        }
        
        for (ReleaseUnit depRU : requiredRUDependencies) {
            ReleaseUnitDependency dep = new ReleaseUnitDependency();
            dep.setFeatureDependency(true);
            dep.setComponentID(depRU.getComponentID());
            // The range runs from the feature's major.minor.servicePack, with its qualifier
            // dropped, up to the next major version, exclusive. For example, a required feature at
            // 2.3.1 gives [2.3.1, 3.0.0).
            dep.setRangeLow(new VersionNumber(depRU.getVersion().getMajor(), depRU.getVersion().getMinor(), depRU.getVersion().getServicePack(), null));
            dep.setLowInclusive(true);
            dep.setRangeHigh(new VersionNumber(dep.getRangeLow().getMajor() + 1, 0, 0, null));
            dep.setHighInclusive(false);
            releaseUnit.getDependencies().add(dep);
        }
        return releaseUnit;
    }
    
    /**
     * Builds the bundle-key map from the release units loaded by the superclass. A bundle version
     * listed in two features maps to both, and updateRU later picks one of them.
     */
    protected Map<String, Set<ReleaseUnit>> loadReleaseUnitStringMap(List<File> releaseUnits) {
        Map<String, Set<ReleaseUnit>> bundleToRUMap = new HashMap<String, Set<ReleaseUnit>>();
        
        for (Set<ReleaseUnit> rus : super.loadReleaseUnitMap(featureDependencies).values()) {
            for (ReleaseUnit ru : rus) {
                for (BasicComponentInfo mem: ru.getBundles()) {
                    String key = makeBundleKey(mem.getComponentID(), mem.getVersion());
                    Set<ReleaseUnit> s = bundleToRUMap.get(key);
                    if (s == null) {
                        s = new HashSet<ReleaseUnit>();
                        bundleToRUMap.put(key, s);
                    }
                    s.add(ru);
                }
            }
        }
        
        return bundleToRUMap;
    }
    
    /**
     * Handles package imports first and then bundle dependencies. Each resolved provider goes to
     * updateRU, which skips members and records at most one feature per provider.
     */
    private void updateRUDependencies(Bundle bundle, 
            Collection<Bundle> ruMembers,
            Set<ReleaseUnit> requiredRUDependencies,
            Map<String, Set<ReleaseUnit>> bundleToRUMap,
            Map<ComponentID, Set<Bundle>> bundleMap,
            Map<String, Set<Bundle>> packageProviderMap) {
        for (OwnedData<ImportedPackage> importedPackage : bundle.getImportedPackages()) {
            Set<Bundle> bestBundles = findBestBundles(bundle, importedPackage.getData(), packageProviderMap);
            // Null means no bundle exports the package, and a warning has already been logged. An
            // empty set, meaning no export is in range, also adds nothing but logs no warning.
            if (bestBundles == null) {
                continue;
            }
            for (Bundle depBundle : bestBundles) {
                updateRU(bundle, depBundle, ruMembers, requiredRUDependencies, bundleToRUMap, bundleMap, packageProviderMap);
            }
        }
        
        for (OwnedData<BundleDependency> dep : bundle.getDependencies()) {
            Bundle depBundle = findBestBundle(bundle, dep.getData(), bundleMap);
            if (depBundle == null) {
                continue;
            }
            updateRU(bundle, depBundle, ruMembers, requiredRUDependencies, bundleToRUMap, bundleMap, packageProviderMap);
        }
    }
    
    /**
     * Returns every bundle that exports the package at the highest in-range version, or null if no
     * bundle exports the package at all. Bundles that tie at that version are all kept, so one
     * import can require more than one feature.
     */
    private Set<Bundle> findBestBundles(
            Bundle bundle, 
            ImportedPackage importedPackage,
            Map<String, Set<Bundle>> packageProviderMap) {
        Set<Bundle> matches = packageProviderMap.get(importedPackage.getName());
        if (matches == null) {
            getLogger().log(LogWrapper.WARNING, "no bundle provides package " + importedPackage + " depended on by member bundle " + bundle);
            return null;
        }
        Set<Bundle> results = new HashSet<Bundle>();
        
        for (Bundle b : matches) {
            OwnedData<ExportedPackage> ep = b.getExportedPackage(importedPackage.getName());
            if (ep == null) {
                continue;
            }
            // Exports whose version falls outside the import's range are skipped before any
            // version comparison.
            if (!importedPackage.inRange(ep.getData().getVersion())) {
                continue;
            }
            // Every bundle in results exports the same version. For example, with results holding
            // a 1.2 exporter, a 1.5 exporter removes it and is added, a 1.2 exporter is added
            // beside it, and a 1.0 exporter is left out.
            boolean addBundle = true;
            for (Iterator<Bundle> i = results.iterator(); i.hasNext();) {
                Bundle resBundle = i.next();
                OwnedData<ExportedPackage> resExportedPackage = resBundle.getExportedPackage(ep.getData().getName());
                if (resExportedPackage == null) {
                    continue;
                }
                if (resExportedPackage.getData().getVersion().compareTo(ep.getData().getVersion()) < 0) {
                    i.remove();
                } else if (resExportedPackage.getData().getVersion().compareTo(ep.getData().getVersion()) > 0) {
                    addBundle = false;
                }
            }
            if (addBundle) {
                results.add(b);
            }
        }
        
        return results;
    }
    
    /**
     * Adds at most one feature to requiredRUDependencies for a non-member provider. If any feature
     * holding that exact bundle version is already required, nothing is added; otherwise the
     * highest-version holder is chosen.
     */
    private void updateRU(Bundle bundle, 
            Bundle depBundle,
            Collection<Bundle> requiredMembers, 
            Set<ReleaseUnit> requiredRUDependencies, 
            Map<String, Set<ReleaseUnit>> bundleToRUMap,
            Map<ComponentID, Set<Bundle>> bundleMap,
            Map<String, Set<Bundle>> packageProviderMap) {
        // A member of the new feature needs no feature dependency and is not reported.
        if (requiredMembers.contains(depBundle)) {
            return;
        }
        Set<ReleaseUnit> providingRUs = bundleToRUMap.get(makeBundleKey(depBundle.getComponentID(), depBundle.getVersion()));
        // A provider that no loaded feature lists is only warned about, so the manifest is still
        // written without a dependency for it.
        if (providingRUs == null || providingRUs.size() <= 0) {
            getLogger().log(LogWrapper.WARNING, "cannot find any release unit that provides bundle " + depBundle + " depended on by member bundle " + bundle);
        } else {
            ReleaseUnit bestMatch = null;
            // Example: the bundle is in features at 1.0 and 2.0, and neither is required yet, so
            // 2.0 is added. If 1.0 were already required, the method returns on reaching it,
            // whatever bestMatch held.
            for (ReleaseUnit candidateRU : providingRUs) {
                if (requiredRUDependencies.contains(candidateRU)) {
                    return;
                } else {
                    if (bestMatch == null || bestMatch.getVersion().compareTo(candidateRU.getVersion()) < 0) {
                        bestMatch = candidateRU;
                    }
                }
            }
            if (bestMatch != null) {
                requiredRUDependencies.add(bestMatch);
            }
        }
    }
    
    /**
     * Both the feature map and the lookup in updateRU build their keys here, so the ID and version
     * text must match exactly; a bundle whose version differs only in qualifier finds no feature.
     */
    private String makeBundleKey(ComponentID id, VersionNumber version) {
        return id.toString() + '_' + version.toString();
    }
    
    /**
     * With no file, logs the ID, version, provider, contained plugins and, when there are any,
     * dependent features as an indented block. Otherwise writes feature XML to the file.
     */
    private void outputFeatureManifest(File featureFile, ReleaseUnit ru) {
        getLogger().log("");
        getLogger().log("");
        if (featureFile == null) {
            getLogger().add("Feature.xml summary...");
            getLogger().add("{");
            getLogger().pushIndent();
            getLogger().add("ID:\t\t" + ru.getComponentID());
            getLogger().add("Version:\t" + ru.getVersion());
            getLogger().add("Provider:\t" + ru.getVendor());
            getLogger().add("Contained plugins {");
            getLogger().pushIndent();
            for (BasicComponentInfo mem : ru.getBundles()) {
                getLogger().add(mem.getComponentID() + " " + mem.getVersion());
            }
            getLogger().popIndent();
            getLogger().add("}");
            if (ru.getDependencies().size() > 0) {
                getLogger().add("Dependent features {");
                getLogger().pushIndent();
                for (ReleaseUnitDependency d : ru.getDependencies()) {
                    getLogger().add(d.toString());
                }
                getLogger().popIndent();
                getLogger().add("}");
            }
            getLogger().popIndent();
            getLogger().add("}");
            getLogger().log();
        } else {
            getLogger().log("Writing " + featureFile.getAbsolutePath() + "...");
            
            OutputStream out;
            try {
                // The file is created or overwritten, and the XML is written as UTF-8. Any failure
                // while opening or writing is rethrown as a Fault, so "Done" is not logged.
                out = new FileOutputStream(featureFile);
                OutputStreamWriter w = new OutputStreamWriter(out, Charset.forName("UTF-8"));
                ru.writeFeatureXML(w);
            } catch (Exception e) {
                throw new Fault(e);
            }
        }
        getLogger().log("Done");
    }
    
    private File featureFile = null;
    private ComponentID id = new ComponentID("your.id.goes.here");
    private VersionNumber version = new VersionNumber(1, 0, 0, "qualifier");
    
}
