/*
 * Reports, for each feature loaded from the analyzed files, which features declare a feature
 * dependency on it. The analyzed features are loaded into dependencyReg, keyed by component ID.
 * The dependent features are loaded into dependerReg, which is then passed to
 * addReleaseUnitInfoMap together with dependencyReg. Each feature dependency of a depender is
 * matched to the highest analyzed version it accepts, and the depender's "id version" string is
 * added to that version's set. The sets are then printed in sorted key order.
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

public class InverseFeatureDependenciesCommand extends FeatureCommand {
    private static final String HELP=
            "-------------------------------------------------------------------------\n" +
            "inverseFeatureDependencies\n" +
            "\n" +
            "    List the inverse dependencies of one or more features.\n" +
            "    The command determines which features depend on the features in the analysis set.\n" +
            "\n" +
            "    Arguments:\n" +
            "\n" +
            "        -analyzedFiles <file1>...<fileN> = One or more feature JAR files or directories of same\n" +
            "        inverse dependencies will be calculated.\n" +
            "\n" +
            "        -dependentFeatures <file1>...<fileN> = One or more feature JARs, projects, or directories of same that\n" +
            "        contribute to available dependencies but whose inverse dependencies are not calculated.\n" +
            "\n" +
            "    Examples:\n" +
            "\n" +
            "        inverseFeatureDependencies -analyzedFiles /foo/bar/componentRootDir /foo/bar/foo.jar -dependentFeatures /foo/eclipse/plugins\n"
    ;

    private List<File> filesToAnalyze;
    private List<File> dependentFeatures;


    public InverseFeatureDependenciesCommand(LogWrapper logger) {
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
            return;
        }

        // At least one analyzed file is required; the dependent features are optional.
        if (filesToAnalyze == null || filesToAnalyze.size() == 0) {
            throw new Fault("no files to analyze have been specified");
        }

        // A null list becomes empty, so the existence loop and the loading below can run
        // unchanged.
        if (dependentFeatures == null) {
            dependentFeatures = new ArrayList<File>();
        }

        // Every path is checked before any loading starts, so a missing file fails fast with a
        // Fault.
        for (File f : dependentFeatures) {
            if (!f.exists()) {
                throw new Fault("file " + f.getAbsolutePath() + " does not exist");
            }
        }
        for (File f : filesToAnalyze) {
            if (!f.exists()) {
                throw new Fault("file " + f.getAbsolutePath() + " does not exist");
            }
        }

        Map<String, Set<String>> depInfo = calculateDependencies(filesToAnalyze, dependentFeatures);
        outputDependencies(depInfo);
    }

    private Map<String, Set<String>> calculateDependencies(List<File> filesToAnalyze, List<File> featureDependencies) {
        getLogger().log("Analyzing features...");
        getLogger().pushIndent();
        // The indent pushed around each load nests that load's log output under its heading.
        Map<ComponentID, Set<ReleaseUnitInfo>> dependencyReg = loadReleaseUnitInfoMap(filesToAnalyze);
        getLogger().popIndent();
        getLogger().log("");
        getLogger().log("");
        getLogger().log("Analyzing feature dependencies...");
        getLogger().pushIndent();
        Map<ComponentID, Set<ReleaseUnit>> dependerReg = loadReleaseUnitMap(featureDependencies);
        addReleaseUnitInfoMap(dependerReg, dependencyReg);
        getLogger().popIndent();

        // The TreeMap and TreeSets keep both the features and their dependers sorted as strings
        // (not as versions) in the output.
        Map<String, Set<String>> dependencyOutputInfo = new TreeMap<String, Set<String>>();
        //Initialize the data structure
        for (Set<ReleaseUnitInfo> rus : dependencyReg.values()) {
            for (ReleaseUnitInfo ruInfo : rus) {
                dependencyOutputInfo.put(ruInfo.getReleaseUnit().getComponentID().toString() + ' ' + ruInfo.getReleaseUnit().getVersion(),
                        new TreeSet<String>());
            }
        }
        for (Set<ReleaseUnit> rus : dependerReg.values()) {
            for (ReleaseUnit ru : rus) {
                for (ReleaseUnitDependency dep : ru.getDependencies()) {
                    // Only feature dependencies count; any other kind of dependency declared by a
                    // release unit is skipped.
                    if (!dep.isFeatureDependency()) {
                        continue;
                    }
                    // Dependencies on components outside the analysis set have no entry and are
                    // ignored.
                    Set<ReleaseUnitInfo> depRUs = dependencyReg.get(dep.getComponentID());
                    if (depRUs == null) {
                        continue;
                    }
                    // Of the analyzed versions that the dependency's range accepts, the highest
                    // wins. For example, with versions 1.0, 2.0 and 3.0 and a range that admits
                    // only 1.0 and 2.0, 1.0 is chosen first and then replaced by 2.0. Only that
                    // one version is credited.
                    ReleaseUnitInfo highestMatch = null;
                    for (ReleaseUnitInfo depRUInfo : depRUs) {
                        if (dep.inRange(depRUInfo.getReleaseUnit().getVersion())) {
                            if (highestMatch == null
                                    || highestMatch.getReleaseUnit().getVersion().compareTo(depRUInfo.getReleaseUnit().getVersion()) < 0) {
                                highestMatch = depRUInfo;
                            }
                        }
                    }

                    if (highestMatch == null) {
                        continue;
                    }

                    // The key is rebuilt in the same "id version" form used during setup. The null
                    // check skips a match whose key was never set up.
                    Set<String> s = dependencyOutputInfo.get(highestMatch.getReleaseUnit().getComponentID().toString() + ' '
                            + highestMatch.getReleaseUnit().getVersion());
                    if (s != null) {
                        // A set is used, so a depender that reaches the same feature through
                        // several dependencies is listed once.
                        s.add(ru.getComponentID().toString() + ' ' + ru.getVersion());
                    }
                }
            }
        }
        return dependencyOutputInfo;
    }

    /**
     * A feature with no dependers gets a one-line message; otherwise it gets a header followed by
     * its indented dependers, written out by the no-argument log().
     */
    private void outputDependencies(Map<String, Set<String>> dependencyOutputInfo) {

        getLogger().log("");
        getLogger().log("");
        getLogger().log("THE FOLLOWING ANALYSIS IS BASED SOLELY ON META-DATA.  If your meta-data is broken, the analysis will be too.");

        for (Map.Entry<String, Set<String>> ent : dependencyOutputInfo.entrySet()) {
            String dependencyInfo = ent.getKey();
            Set<String> dependers = ent.getValue();
            getLogger().log("");
            getLogger().log("");
            if (dependers.size() == 0) {
                getLogger().log("Feature " + dependencyInfo + " is not depended on by any features in the dependency set");
            } else {
                getLogger().add("Feature " + dependencyInfo + " is depended on by the following features:");
                getLogger().pushIndent();
                for (String s : dependers) {
                    getLogger().add(s);
                }
                getLogger().popIndent();
                getLogger().log();

            }
        }
        getLogger().log("");
        getLogger().log("");
        getLogger().log("Done");
    }
}
