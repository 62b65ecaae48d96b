package com.tibco.devtools.archivist.tools.command;

import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.eventgen.Bundle;
import com.tibco.devtools.common.eventgen.BundleDependency;
import com.tibco.devtools.common.eventgen.OwnedData;
import com.tibco.neo.model.types.ComponentID;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * List the transitive closure of all dependencies of the specified
 * bundle set.
 */
public class ManifestDependencyClosureCommand extends BundleCommand
{
    /**
     * Constructor.
     *
     * @param logger
     */
    public ManifestDependencyClosureCommand(LogWrapper logger)
    {
        super(logger);
    }

    /**
     * Set the list of bundle directories, unzipped folders or bundle jar files
     * that contribute to available dependencies.
     *
     * @param dependentComponents
     */
    public void setDependentComponents(List<File> dependentComponents)
    {
        this.dependentComponents = dependentComponents;
    }

    /**
     * Set the list of files to analyze.
     *
     * @param filesToAnalyze
     */
    public void setAnalyzedFiles(List<File> filesToAnalyze)
    {
        this.filesToAnalyze = filesToAnalyze;
    }

    @Override
    public void execute()
    {
    	if (isHelping()) {
            getLogger().log(
                    "-------------------------------------------------------------------------\n" +
                    "manifestDependencyClosure\n" +
                    "\n" +
                    "    List the closure of dependencies of one or more bundle manifest files.\n" +
                    "    The command determines which bundles are depended on by the bundles in the analysis set.\n" +
                    "\n" +
                    "    Arguments:\n" +
                    "\n" +
                    "        -analyzedFiles <file1>...<fileN> = One or more bundle JAR files or folder bundle root directories whose\n" +
                    "        dependency closures will be calculated.\n" +
                    "\n" +
                    "        -dependentComponents <file1>...<fileN> = One or more bundle JARs, files, folder bundle root directories, or\n" +
                    "        directories of same, that contribute to available dependencies but whose dependencies are not calculated.\n" +
                    "\n" +
                    "    Examples:\n" +
                    "\n" +
                    "        manifestDependencyClosure -analyzedFiles /foo/bar/componentRootDir /foo/bar/foo.jar -dependentComponents /foo/eclipse/plugins\n");
            return;
        }
        // At least one file to analyze is required, while dependent components may be omitted and
        // default to none.
        if (filesToAnalyze == null || filesToAnalyze.size() == 0)
        	throw new Fault("no files to analyze have been specified");

        if (dependentComponents == null)
            dependentComponents = new ArrayList<>();

        // Validate the files to analyze and dependent components
        for (File componentFile : dependentComponents)
        {
            if (!componentFile.exists())
                throw new Fault("file " + componentFile.getAbsolutePath() + " does not exist");
        }
        for (File analyzedFile : filesToAnalyze)
        {
            if (!analyzedFile.exists())
                throw new Fault("file " + analyzedFile.getAbsolutePath() + " does not exist");
        }

        // Calculate the dependencies
        Map<String, Set<String>> depInfo = calculateDependencies(filesToAnalyze, dependentComponents);

        // Output the dependency information
        outputDependencies(depInfo);
    }

    /**
     * Calculate the dependencies.  The map consists of the bundle
     * as the key, and the versioned bundles on which the bundle depends
     * directly or indirectly as the values.
     *
     * @param filesToAnalyze
     * @param dependentComponents
     * @return Map
     */
    private Map<String, Set<String>> calculateDependencies(List<File> filesToAnalyze, List<File> dependentComponents)
    {
        // Determine the bundle map for the analyzed files
        getLogger().log("Analyzing bundles...");
        getLogger().pushIndent();
        Map<ComponentID, Set<Bundle>> dependingMap = loadBundleMap(filesToAnalyze, true);
        getLogger().popIndent();

        getLogger().log("");
        getLogger().log("");
        getLogger().log("Analyzing bundle dependencies...");
        getLogger().pushIndent();
        Map<ComponentID, Set<Bundle>> dependencyMap = loadBundleMap(dependentComponents, false);

        // Add the maps together, which will produce a map of component IDs to versioned bundles
        addBundleMap(dependencyMap, dependingMap);

        // Which we'll use to calculate dependencies
        Map<String, Set<String>> dependencyOutputInfo = new TreeMap<>();

        // Each analyzed bundle version gets its own closure set, so closures are never shared
        // between bundles.
        for (Set<Bundle> bundles : dependingMap.values())
        {
            for (Bundle bundle : bundles)
            {
            	Set<String> bundleDependencyClosure = new TreeSet<>();

                // The key is "componentID version". The TreeMap sorts the output by this string,
                // and two analyzed bundles with the same ID and version share one entry, with the
                // later one overwriting.
                dependencyOutputInfo.put(bundle.getComponentID().toString() + ' ' + bundle.getVersion(), bundleDependencyClosure);

                calculateDependencies(bundle, bundleDependencyClosure, dependencyMap);
            }
        }
        // Matches the push before dependency components are loaded.
        getLogger().popIndent();

        return dependencyOutputInfo;
    }

    /**
     * Calculate the bundle dependencies and capture them as description strings.
     * @param bundle
     * @param bundleDependencyClosure dependent closure for this bundle
     * @param dependencyMap
     */
    private void calculateDependencies(Bundle bundle,
            Set<String> bundleDependencyClosure,
            Map<ComponentID, Set<Bundle>> dependencyMap)
    {
        for (OwnedData<BundleDependency> owned : bundle.getDependencies())
        {
            BundleDependency dep = owned.getData();

            // Find the best bundle to match the dependency
            Bundle foundMatch = null;
            String depInfo;
            Set<Bundle> depBundles = dependencyMap.get(dep.getComponentID());
            if (depBundles != null)
            {
                StringBuffer incompatibleVersions = new StringBuffer();
                boolean first = true;
                for (Bundle depBundle : depBundles)
                {
                    // The newest version inside the dependency's range is chosen. Versions outside
                    // it are collected as a comma-separated list, such as "1.0.0, 3.0.0", for the
                    // warning.
                    if (dep.inRange(depBundle.getVersion()))
                    {
                        if (foundMatch == null || foundMatch.getVersion().compareTo(depBundle.getVersion()) < 0)
                            foundMatch = depBundle;
                    }
                    else
                    {
                        if (first)
                            first = false;
                        else
                            incompatibleVersions.append(", ");
                        incompatibleVersions.append(depBundle.getVersion().toString());
                    }
                }

                // An unresolved dependency is recorded as a warning string, so it still appears in
                // the closure but is not followed.
                if (foundMatch != null)
                    depInfo = foundMatch.getComponentID().toString() + ' ' + foundMatch.getVersion();
                else
                    depInfo = dep.toString() + ": WARNING -- found in bundle manifest dependencies with incompatible versions "
                        + incompatibleVersions + ", no further analysis possible";
            }
            else
                depInfo = dep.toString() + ": WARNING -- not found in bundle manifest dependencies, no further analysis possible";

            // Capture the dependency in the closure set
            if (bundleDependencyClosure.add(depInfo) && foundMatch != null)
                calculateDependencies(foundMatch, bundleDependencyClosure, dependencyMap);
        }
    }

    /**
     * Output all dependency information to the console.
     * @param depInfo
     */
    private void outputDependencies(Map<String, Set<String>> depInfo)
    {
        getLogger().log("");
        getLogger().log("");
        getLogger().log("THE FOLLOWING ANALYSIS IS BASED SOLELY ON META-DATA.  If your meta-data is broken, the analysis will be too.");
        for (Map.Entry<String, Set<String>> ent : depInfo.entrySet())
        {
            String dependingInfo = ent.getKey();
            Set<String> dependents = ent.getValue();
            
            getLogger().log("");
            getLogger().log("");
            // A bundle whose closure set is empty is reported on a single line instead of an empty
            // list.
            if (dependents.size() == 0)
                getLogger().log("Bundle " + dependingInfo + " has no dependencies");
            else
            {
                getLogger().add("Bundle " + dependingInfo + " depends directly or indirectly on the following bundles:");
                getLogger().pushIndent();
                for (String s : dependents)
                    getLogger().add(s);
                getLogger().popIndent();
                getLogger().log();
            }
        }
        getLogger().log("");
        getLogger().log("");
        getLogger().log("Done");
    }

    private List<File> filesToAnalyze;
    private List<File> dependentComponents;
}
