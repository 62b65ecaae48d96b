/*
 * Implements the featureDependencyClosure command: for each analyzed feature it lists every
 * feature it can reach through feature dependencies, resolving each one against the analyzed
 * features plus the supplied dependent features. execute checks the arguments,
 * calculateDependencies builds both registries and walks each analyzed feature depth-first, and
 * outputDependencies logs the sorted result. Progress of the walk goes to standard output, while
 * the report goes through the logger.
 */
package com.tibco.devtools.archivist.tools.command;

import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.eventgen.ReleaseUnit;
import com.tibco.devtools.common.eventgen.ReleaseUnitDependency;
import com.tibco.neo.model.types.ComponentID;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FeatureDependencyClosureCommand extends FeatureCommand {
    
    private static final String HELP = 
        "-------------------------------------------------------------------------\n" +
        "featureDependencyClosure\n" +
        "\n" +
        "    List the closure of dependencies of one or more bundle feature files.\n" +
        "    The command determines which bundles are depended on by the bundles in the analysis set.\n" +
        "\n" +
        "    Arguments:\n" +
        "\n" +
        "        -analyzedFiles <file1>...<fileN> = One or more bundle JAR files or folder bundle root directories whose\n" +
        "        dependency closures will be calculated.\n" +
        "\n" +
        "        -dependentFeatures <file1>...<fileN> = One or more bundle JARs, files, folder bundle root directories, or\n" +
        "        directories of same, that contribute to available dependencies but whose dependencies are not calculated.\n" +
        "\n" +
        "    Examples:\n" +
        "\n" +
        "        featureDependencyClosure -analyzedFiles /foo/bar/componentRootDir /foo/bar/foo.jar -dependentFeatures /foo/eclipse/plugins\n";
    
    /**
     * Set through the setters before execute; the analyzed list is required, and a null dependent
     * list is treated as empty.
     */
    private List<File> filesToAnalyze;
    private List<File> dependentFeatures;

    public FeatureDependencyClosureCommand(LogWrapper logger) {
        super(logger);
    }

    public void setDependentFeatures(List<File> dependentFeatures) {
        this.dependentFeatures = dependentFeatures;
    }
    
    public void setAnalyzedFiles(List<File> filesToAnalyze) {
        this.filesToAnalyze = filesToAnalyze;
    }
    
    @Override
    public void execute() {
        if (isHelping()) {
            getLogger().log(HELP);
        } else {
            // All checks run before any file is read, so a missing argument or path stops the
            // command with no partial report.
            if ((filesToAnalyze == null) || (filesToAnalyze.size() == 0)) throw new Fault("no files to analyze have been specified");
            // Without dependent features, only the analyzed features themselves can satisfy
            // dependencies.
            if (dependentFeatures == null) dependentFeatures = new ArrayList<File>();
            for (File dependentFile: dependentFeatures) if (! dependentFile.exists()) throw new Fault("file " + dependentFile.getAbsolutePath() + " does not exist");
            for (File analyzedFile: filesToAnalyze) if (! analyzedFile.exists()) throw new Fault("file " + analyzedFile.getAbsolutePath() + " does not exist");
            Map<String, Set<String>> depInfo = calculateDependencies(filesToAnalyze, dependentFeatures);
            outputDependencies(depInfo);
        }
    }

    private Map<String, Set<String>> calculateDependencies(List<File> filesToAnalyze, List<File> featureDependencies) {
        getLogger().log("Analyzing features...");
        getLogger().pushIndent();
        // Analyzed features are loaded on their own first so they can be walked as roots, then
        // merged into the dependent registry below.
        final Map<ComponentID, Set<ReleaseUnitInfo>> analyzedFeatureReg = loadReleaseUnitInfoMap(filesToAnalyze);
        getLogger().popIndent();
        getLogger().log("");
        getLogger().log("");
        getLogger().log("Analyzing feature dependencies...");
        getLogger().pushIndent();
        final Map<ComponentID, Set<ReleaseUnit>> dependentFeatureReg = loadReleaseUnitMap(featureDependencies);
        // After this merge dependentFeatureReg holds both sets, so analyzed features can satisfy
        // each other's dependencies.
        addReleaseUnitInfoMap(dependentFeatureReg, analyzedFeatureReg);
        Map<String, Set<String>> dependencyOutputInfo = new TreeMap<String, Set<String>>();
        for (Set<ReleaseUnitInfo> sru: analyzedFeatureReg.values()) {
            for (ReleaseUnitInfo ruInfo: sru) {
                ReleaseUnit ru = ruInfo.getReleaseUnit();
                Set<String> featureDependencyClosure = new TreeSet<String>();
                // The key is the component ID and version, e.g. "com.foo.feature 1.0.0", and the
                // TreeMap sorts the report by it. Two records with the same ID and version share
                // one key, and the later closure replaces the earlier one.
                dependencyOutputInfo.put(ru.getComponentID().toString() + ' ' + ru.getVersion(), featureDependencyClosure);
                // One closure set is shared through the whole recursion for a root, so each
                // feature is expanded at most once per root.
                calculateDependencies("", ru, featureDependencyClosure, dependentFeatureReg);
            }
        }
        getLogger().popIndent();
        return dependencyOutputInfo;
    }

    /**
     * Depth-first walk. For each dependency it picks the highest in-range candidate and adds a
     * line describing the result to the closure. It recurses only when that line is new and a
     * match exists, which stops cycles: a feature already listed is not walked again.
     */
    private void calculateDependencies(String indent, ReleaseUnit ru, Set<String> featureDependencyClosure, Map<ComponentID, Set<ReleaseUnit>> dependentFeatureReg) {
        System.out.println(indent + "Processing " + ru.getComponentID() + ':' + ru.getVersion());
        for (ReleaseUnitDependency dep: ru.getDependencies()) {
            ReleaseUnit foundMatch = null;
            Set<ReleaseUnit> depRUs = dependentFeatureReg.get(dep.getComponentID());
            String depInfo;
            // Dependencies on plugins are recorded with a warning and never resolved further.
            if (! dep.isFeatureDependency()) {
                depInfo = dep.toString() + ": WARNING -- this dependency comes via a feature's dependency on a plugin, no further feature analysis possible from that point";
            } else if (depRUs != null) {
                StringBuffer sb = new StringBuffer();
                boolean first = true;
                for (ReleaseUnit depRU: depRUs) {
                    if (dep.inRange(depRU.getVersion())) {
                        // Keeps the highest version in range, e.g. candidates 1.0 and 1.2 in range
                        // and 2.0 out of range give 1.2; the out-of-range list is used only when
                        // nothing matched.
                        if ((foundMatch == null) || (foundMatch.getVersion().compareTo(depRU.getVersion()) < 0)) {
                            foundMatch = depRU;
                        }
                    } else {
                        if (first) first = false;
                        else sb.append(", ");
                        sb.append(depRU.getVersion().toString());
                    }
                }
                if (foundMatch != null) {
                    depInfo = foundMatch.getComponentID().toString() + ' ' + foundMatch.getVersion();
                } else {
                    depInfo = dep.toString() + ": WARNING -- found in release unit dependencies with incompatible versions " + sb + ", no further analysis possible";                    
                }
            } else {
                depInfo = dep.toString() + ": WARNING -- not found in release unit dependencies, no further analysis possible";
            }
            // Warning lines are added to the closure too, so they appear in the report; when add
            // returns false for a matched feature, it has already been visited.
            if (featureDependencyClosure.add(depInfo) && (foundMatch != null)) {
                calculateDependencies(indent + "  ", foundMatch, featureDependencyClosure, dependentFeatureReg);
            } else if (foundMatch == null) {
                // Reached for every unresolved dependency, whether or not its warning line was
                // new.
                System.out.println(indent + "  Cannot find dependency " + dep.toString());
            } else {
                System.out.println(indent + "  Ignoring " + foundMatch.getComponentID() + ':' + foundMatch.getVersion() + ", already processed");
            }
        }
    }

    /**
     * Logs one block per analyzed feature in key order; a feature with an empty closure gets a
     * single line instead of a list.
     */
    private void outputDependencies(Map<String, Set<String>> depInfo) {
        getLogger().log("");
        getLogger().log("");
        getLogger().log("THE FOLLOWING ANALYSIS IS BASED SOLELY ON META-DATA.  If your meta-data is broken, the analysis will be too.");
        for (Map.Entry<String, Set<String>> ent: depInfo.entrySet()) {
            String dependingInfo = ent.getKey();
            Set<String> dependents = ent.getValue();
            getLogger().log("");
            getLogger().log("");
            if (dependents.size() == 0) {
                getLogger().log("Feature " + dependingInfo + " has no dependencies");
            } else {
                getLogger().add("Feature " + dependingInfo + " depends directly or indirectly on the following features:");
                getLogger().pushIndent();
                for (String s: dependents) getLogger().add(s);
                getLogger().popIndent();
                getLogger().log();
            }
        }
        getLogger().log("");
        getLogger().log("");
        getLogger().log("Done");
    }

}
