/*
 * Reports, for each bundle loaded from the analyzed files, which bundles depend on it. The
 * analyzed bundles go into dependencyMap, keyed by component ID. The dependent components go into
 * dependerMap, which addBundleMap then receives together with dependencyMap. Every dependency of
 * each depender bundle is resolved to the highest analyzed bundle version in its range, and the
 * depender's "id version" string is collected under that version. outputDependencies prints the
 * result.
 */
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

public class InverseManifestDependenciesCommand extends BundleCommand {
    private static final String HELP=
            "-------------------------------------------------------------------------\n" +
            "inverseManifestDependencies\n" +
            "\n" +
            "    List the inverse dependencies of one or more bundle manifest files.\n" +
            "    The command determines which bundles depend on the bundles in the analysis set.\n" +
            "\n" +
            "    Arguments:\n" +
            "\n" +
            "        -analyzedFiles <file1>...<fileN> = One or more bundle JAR files or folder bundle root directories whose\n" +
            "        inverse dependencies will be calculated.\n" +
            "\n" +
            "        -dependentComponents <file1>...<fileN> = One or more bundle JARs, files, folder bundle root directories, or\n" +
            "        directories of same, that contribute to available dependencies but whose inverse dependencies are not calculated.\n" +
            "\n" +
            "    Examples:\n" +
            "\n" +
            "        inverseManifestDependencies -analyzedFiles /foo/bar/componentRootDir /foo/bar/foo.jar -dependentComponents /foo/eclipse/plugins\n"
    ;

    private List<File> filesToAnalyze;
    private List<File> dependentComponents;

    public InverseManifestDependenciesCommand(
            LogWrapper logger
            ) {
        super(logger);
    }

    public void setDependentComponents(List<File>dependentComponents) {
        this.dependentComponents=dependentComponents;
    }

    public void setAnalyzedFiles(List<File>filesToAnalyze) {
        this.filesToAnalyze=filesToAnalyze;
    }

    @Override
    public void execute(
            ) {
        if(isHelping()) {
            getLogger().log(HELP);
            return;
        }

        // Analyzed files are required; a null dependentComponents list is replaced by an empty one
        // so the checks and loading below still work.
        if(filesToAnalyze==null || filesToAnalyze.size()==0)
            throw new Fault("no files to analyze have been specified");
        if(dependentComponents==null) dependentComponents=new ArrayList<File>();

        // All paths are checked for existence before any bundle is loaded.
        for(File f:dependentComponents)
            if(!f.exists())
                throw new Fault("file "+f.getAbsolutePath()+" does not exist");
        for(File f:filesToAnalyze)
            if(!f.exists())
                throw new Fault("file "+f.getAbsolutePath()+" does not exist");

        Map<String, Set<String>> depInfo=calculateDependencies(filesToAnalyze, dependentComponents);
        outputDependencies(depInfo);
    }

    private Map<String, Set<String>> calculateDependencies(
            List<File>filesToAnalyze,
            List<File>dependentComponents
            ) {

        getLogger().log("Analyzing bundles...");
        getLogger().pushIndent();
        // The two loads differ only in their input list and the boolean flag passed to
        // loadBundleMap.
        Map<ComponentID,Set<Bundle>>dependencyMap=loadBundleMap(filesToAnalyze,true);
        getLogger().popIndent();

        getLogger().log("");
        getLogger().log("");
        getLogger().log("Analyzing bundle dependencies...");
        getLogger().pushIndent();
        Map<ComponentID,Set<Bundle>>dependerMap=loadBundleMap(dependentComponents,false);
        addBundleMap(dependerMap,dependencyMap);

        // Sorted maps and sets give string-ordered output, and every analyzed bundle version is
        // listed even when nothing depends on it.
        Map<String, Set<String>> dependencyOutputInfo = new TreeMap<String, Set<String>>();
        //Initialize the data structure
        for(Set<Bundle>bundles:dependencyMap.values())
            for(Bundle b:bundles)
                dependencyOutputInfo.put(b.getComponentID().toString()+' '+b.getVersion(),new TreeSet<String>());

        for(Set<Bundle>bundles:dependerMap.values())
            for(Bundle b:bundles)
                for(OwnedData<BundleDependency>owned:b.getDependencies()) {
                    BundleDependency dep=owned.getData();
                    // A dependency on a component outside the analyzed set has no entry and is
                    // skipped.
                    Set<Bundle>depBundles=dependencyMap.get(dep.getComponentID());
                    if(depBundles==null)
                        continue;
                    // The highest in-range version wins. For example, if versions 1.2 and 1.5 both
                    // satisfy the range, 1.5 replaces 1.2 and alone records this depender.
                    Bundle highestMatch=null;
                    for(Bundle depBundle:depBundles) {
                        if(dep.inRange(depBundle.getVersion()))
                            if(highestMatch==null || highestMatch.getVersion().compareTo(depBundle.getVersion())<0)
                                highestMatch=depBundle;
                    }
                    if(highestMatch==null)
                        continue;
                    // The key matches the "id version" form built during setup; a depender added
                    // twice collapses in the set.
                    Set<String>s=dependencyOutputInfo.get(highestMatch.getComponentID().toString()+' '+highestMatch.getVersion());
                    if(s!=null)
                        s.add(b.getComponentID().toString()+' '+b.getVersion());
                }

        // This pops the indent pushed before the depender analysis, after the matching loop has
        // run.
        getLogger().popIndent();

        return dependencyOutputInfo;
    }

    /**
     * A bundle with an empty depender set is reported in one line; otherwise its dependers are
     * added indented under a header and then written by log().
     */
    private void outputDependencies(
            Map<String, Set<String>> dependencyOutputInfo
            ) {
        getLogger().log("");
        getLogger().log("");
        getLogger().log("THE FOLLOWING ANALYSIS IS BASED SOLELY ON META-DATA.  If your meta-data is broken, the analysis will be too.");

        for(Map.Entry<String, Set<String>>ent:dependencyOutputInfo.entrySet()) {
            String dependencyInfo=ent.getKey();
            Set<String>dependers=ent.getValue();
            getLogger().log("");
            getLogger().log("");
            if(dependers.size()==0) {
                getLogger().log("Bundle "+dependencyInfo+" is not depended on by any bundles in the dependency set");
            } else {
                getLogger().add("Bundle "+dependencyInfo+" is depended on by the following bundles:");
                getLogger().pushIndent();
                for(String s:dependers)
                    getLogger().add(s);
                getLogger().popIndent();
                getLogger().log();
            }
        }

        getLogger().log("");
        getLogger().log("");
        getLogger().log("Done");
    }
}
