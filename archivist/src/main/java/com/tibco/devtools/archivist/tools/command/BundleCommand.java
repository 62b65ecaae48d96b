/*
 * Shared machinery for commands that inspect plugin bundles: it gathers facts about each bundle,
 * maps packages to the bundles that provide them, picks the bundles that match dependencies and
 * logs best-practice warnings. BundleAnalyzer is driven by BundleProcessor callbacks. bundleStart
 * creates the BundleInfo that every later callback fills in, and bundleEnd prunes it, so the other
 * callbacks rely on bundleStart having run for the same bundle. Class entries are parsed into
 * ClassFile objects: their class references become required packages and their constant-pool
 * method references become soft dependencies. The package-provider maps are built in two passes,
 * direct exports first and re-exports second, because a re-exported bundle may be met after the
 * bundle that re-exports it.
 */
package com.tibco.devtools.archivist.tools.command;

import com.tibco.devtools.archivist.classfile.ClassFile;
import com.tibco.devtools.archivist.classfile.ClassFileFactory;
import com.tibco.devtools.archivist.classfile.constantpool.ConstantPoolVisitor;
import com.tibco.devtools.common.Command;
import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.eventgen.Bundle;
import com.tibco.devtools.common.eventgen.BundleDependency;
import com.tibco.devtools.common.eventgen.BundleProcessor;
import com.tibco.devtools.common.eventgen.EnhancedComponentInfo;
import com.tibco.devtools.common.eventgen.ExportedPackage;
import com.tibco.devtools.common.eventgen.ImportedPackage;
import com.tibco.devtools.common.eventgen.OwnedData;
import com.tibco.devtools.common.eventgen.ResourceEntry;
import com.tibco.devtools.common.iterator.BundleIterator;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * This is a common base for bundle commands.
 */
public abstract class BundleCommand extends Command {


    /*****************************************************************************
     *                           Utility Section                                 *
     *****************************************************************************/

    protected class BundleInfo implements Comparable<BundleInfo> {

        /**
         * The name is the last element of the path, so "/work/plugins/foo_1.0.0.jar" gives
         * "foo_1.0.0.jar"; compareTo orders by this value alone.
         */
        public BundleInfo(String path) {
            this.path = path;
            this.name = new File(this.path).getName();
        }

        /**
         * The directory is ignored, so two bundles at different paths with the same file name
         * compare as equal.
         */
        public int compareTo(BundleInfo bi) {
            return name.compareTo(bi.name);
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public void setManifest(Bundle manifest) {
            this.manifest = manifest;
        }

        public Bundle getManifest() {
            return manifest;
        }

        public void setEntryCount(int entryCount) {
            this.entryCount = entryCount;
        }

        public int getEntryCount() {
            return entryCount;
        }

        public void setBrandingPlugin(boolean brandingPlugin) {
            this.brandingPlugin = brandingPlugin;
        }

        public boolean isBrandingPlugin() {
            return brandingPlugin;
        }

        /**
         * Returns the live set held in the field, which mergeFragment and the analyzer callbacks
         * add to directly.
         */
        public Set<OwnedData<String>> getRequiredPkgs() {
            return requiredPkgs;
        }

        public Set<OwnedData<String>> getRequiredJREPkgs() {
            return requiredJREPkgs;
        }

        public Set<OwnedData<String>> getExports() {
            return exports;
        }

        /**
         * Keyed by fully qualified class name; each value lists the reflective loading calls found
         * in that class, as filled in by findSoftDependencies.
         */
        public SortedMap<String,Set<String>> getSoftDependencies() {
            return softDependencies;
        }

        public Set<OwnedData<String>> getNestedJarPaths() {
            return nestedJarPaths;
        }

        /**
         * Entries come from the comma-separated bin.includes value of build.properties, which
         * buildPropertiesFound splits.
         */
        public void addInclude(String includeResource) {
            includes.add(includeResource);
        }

        public Set<String> getIncludes() {
            return includes;
        }

        public void setBuildProperties(Properties buildProperties) {
            this.buildProperties = buildProperties;
        }

        public Properties getBuildProperties() {
            return buildProperties;
        }

        /**
         * Adds to the existing set instead of replacing it, so repeated calls accumulate
         * resources.
         */
        public void setProjectResources(Set<String> projectResources) {
            this.projectResources.addAll(projectResources);

        }

        public Set<String> getProjectResources() {
            return projectResources;
        }

        /**
         * Merge the given fragment into this bundle in place, if the fragment host
         * range includes this bundle's version. Otherwise nothing happens.
         *
         * @param fragmentInfo the fragment bundle to merge with.
         */
        public void mergeFragment(BundleInfo fragmentInfo) {
            // The fragment's host range is tested against this bundle's version; a fragment whose
            // range excludes it leaves every field untouched.
            if  (fragmentInfo.getManifest().getFragmentHost().inRange(manifest.getVersion())) {
                manifest.mergeFragment(fragmentInfo.getManifest());

                // Of the collected data, only the required, JRE, export and nested-jar sets, the
                // entry count and the branding flag are folded in.
                getRequiredPkgs().addAll(fragmentInfo.getRequiredPkgs());
                getRequiredJREPkgs().addAll(fragmentInfo.getRequiredJREPkgs());

                getExports().addAll(fragmentInfo.getExports());

                getNestedJarPaths().addAll(fragmentInfo.getNestedJarPaths());

                // Entry counts add up, so a host with 10 entries and a fragment with 4 ends with
                // 14.
                setEntryCount(getEntryCount() + fragmentInfo.getEntryCount());

                // The flag is only raised here, never cleared, so a host already marked as
                // branding stays marked.
                if (fragmentInfo.isBrandingPlugin()) {
                    setBrandingPlugin(true);
                }
            }
        }

        private String name;

        private String path;
        private Bundle manifest;
        private int entryCount;
        private boolean brandingPlugin;
        private Properties buildProperties;
        /**
         * Tree sets keep these entries in OwnedData's natural order when iterated.
         */
        private Set<OwnedData<String>> requiredPkgs = new TreeSet<OwnedData<String>>();
        private Set<OwnedData<String>> requiredJREPkgs = new TreeSet<OwnedData<String>>();
        /**
         * Exports are mostly probed with contains, as in the pruning done by bundleEnd.
         */
        private Set<OwnedData<String>> exports = new HashSet<OwnedData<String>>();
        private Set<OwnedData<String>> nestedJarPaths = new TreeSet<OwnedData<String>>();
        private Set<String> includes = new HashSet<String>();
        private Set<String> projectResources = new HashSet<String>();
        private SortedMap<String,Set<String>> softDependencies = new TreeMap<String,Set<String>>();
    }

    /**
     * Base analyzer that turns BundleProcessor callbacks into one BundleInfo per bundle;
     * subclasses read the result through getCurrentBundleInfo, whose value is replaced at each
     * bundleStart.
     */
    protected abstract class BundleAnalyzer extends BundleProcessor {

        public BundleAnalyzer(LogWrapper logger) {
            super(logger);
        }

        public BundleInfo getCurrentBundleInfo() {
            return currentBundleInfo;
        }

        protected void bundleStart(String bundlePath) {
            // A fresh BundleInfo is made per bundle, so a reference taken earlier keeps the
            // previous bundle's data. The indent pushed here is popped in bundleEnd.
            currentBundleInfo = new BundleInfo(bundlePath);
            getLogger().log("Analyzing " + currentBundleInfo.getPath() + "...");
            getLogger().pushIndent();
        }

        protected void buildPropertiesFound(String projectPathName, Properties buildProps) {
            currentBundleInfo.setBuildProperties(buildProps);

            // A bundle without bin.includes leaves the include set empty.
            String includeStr = buildProps.getProperty("bin.includes");
            if (includeStr != null) {
                // The split trims whitespace around each comma, so "META-INF/, plugin.xml ,."
                // yields "META-INF/", "plugin.xml" and ".".
                String[] includes = includeStr.split("\\s*,\\s*");
                for (String include : includes) {
                    currentBundleInfo.addInclude(include);
                }
            }
        }

        protected void projectResourcesFound(String projectPathName, Set<String> projectResources ) {
            currentBundleInfo.setProjectResources(projectResources);
        }

        protected void manifestFound(String filePathName, Bundle b) {
            currentBundleInfo.setManifest(b);
        }

        protected void entriesStart(String fileName) {
            Bundle b = currentBundleInfo.getManifest();
            // Containers seen before a manifest is found are not recorded. The same holds for
            // entries in entryRecord.
            if (b == null) {
                return;
            }

            // The container is recorded relative to the bundle. The bundle itself or its bin
            // folder becomes ".", a path inside the bundle loses the bundle path and its
            // separator, and anything else is kept whole. For bundlePath "/p/b", "/p/b/lib/x.jar"
            // gives "lib/x.jar".
            String bundlePath = currentBundleInfo.getPath();
            if ((fileName.equals(bundlePath)) || (fileName.equals(bundlePath + "/bin"))) {
                currentBundleInfo.getNestedJarPaths().add(new OwnedData<String>(b,"."));
            }
            else if (fileName.startsWith(bundlePath)) {
                currentBundleInfo.getNestedJarPaths().add(new OwnedData<String>(b, fileName.substring(bundlePath.length() + 1)));
            }
            else {
                currentBundleInfo.getNestedJarPaths().add(new OwnedData<String>(b, fileName));
            }
        }

        protected void entryRecord(String fileName, ComponentID owningComponentID, ResourceEntry entry) {
            // Uses the same rule as entriesStart: entries met before the manifest are skipped.
            if (currentBundleInfo.getManifest() == null) {
                return;
            }

            // Class and resource entries both map to a package by their path:
            // "org/example/Foo.class" gives "org.example", and a top-level file gives ".".
            String entryName = entry.getName();
            String entryPkgName = entryNameToPackageName(entryName);
            // The suffix test ignores case, so entries ending in ".CLASS" are parsed too.
            if (entryName.toLowerCase().endsWith(".class")) {
                // A class's own package counts as exported, which lets bundleEnd drop requirements
                // the bundle satisfies itself.
                currentBundleInfo.getExports().add(new OwnedData<String>(currentBundleInfo.getManifest(), entryPkgName));

                try {
                    ClassFile javaClass = ClassFileFactory.INSTANCE.getClassFile(entry);

                    for (String rawDependency : javaClass.getClassRefs()) {
                        String dependencyPkg = classSpecToPackage(rawDependency);
                        String dependencyClass = classSpecToClass(rawDependency);

                        // Primitive array specs reduce to an empty class name in classSpecToClass
                        // and are skipped here.
                        if (dependencyClass.length() > 0) {
                            // JRE classes under java.* are not recorded at all. Other JRE
                            // packages, such as javax.xml.parsers, go into both the JRE set and
                            // the general required set.
                            if (isJREClass(dependencyClass)) {
                                if (!dependencyClass.startsWith("java.")) {
                                    currentBundleInfo.getRequiredJREPkgs().add(new OwnedData<String>(currentBundleInfo.getManifest(), dependencyPkg));
                                    currentBundleInfo.getRequiredPkgs().add(new OwnedData<String>(currentBundleInfo.getManifest(), dependencyPkg));
                                }
                            }
                            else {
                                currentBundleInfo.getRequiredPkgs().add(new OwnedData<String>(currentBundleInfo.getManifest(), dependencyPkg));
                            }
                        }
                    }

                    findSoftDependencies(javaClass, currentBundleInfo.getSoftDependencies());
				} catch (Throwable cause) {
                    getLogger().log(LogWrapper.ERROR, "error reading entry " + entryName + " in " + fileName + ": " + cause);
				}
            }
            else if (!entry.isDirectory()) {
				// The name must match exactly, so only a top-level about.ini marks a branding
				// plugin.
				if (entryName.equals("about.ini")) {
				    currentBundleInfo.setBrandingPlugin(true);
				}
                // Non-class files also add their folder's package to the exports, so folders
                // holding only resources count as provided packages.
                currentBundleInfo.getExports().add(new OwnedData<String>(currentBundleInfo.getManifest(), entryPkgName));
            }
            else {
                // Ignore.
            }
        }

        protected void entriesEnd(String fileName, int entryCount) {
            // Counts from each container are added, so a bundle with nested jars totals the
            // entries of all its containers.
            currentBundleInfo.setEntryCount(currentBundleInfo.getEntryCount() + entryCount);
        }

        protected void bundleEnd(String bundlePath) {
            if (currentBundleInfo.getManifest() != null) {
                // The warning is given only when a manifest was found, since bundles without one
                // are not analyzed at all.
                if (currentBundleInfo.getEntryCount() == 0) {
                    getLogger().log(LogWrapper.WARNING, "bundle contains no resources or class files to analyze");
                }

                // Drop our local exports.
                for (Iterator<OwnedData<String>> i = currentBundleInfo.getRequiredPkgs().iterator(); i.hasNext(); ) {
                    OwnedData<String> requiredPkg = i.next();
                    // A required package that also appears in this bundle's own exports, as judged
                    // by OwnedData equality, is removed through the iterator, leaving only what
                    // must come from elsewhere.
                    if (currentBundleInfo.getExports().contains(requiredPkg)) {
                        i.remove();
                    }
                }
            }

            // The indent is popped even without a manifest, which matches the unconditional push
            // in bundleStart.
            getLogger().popIndent();
        }

        private BundleInfo currentBundleInfo;
    }


    /*****************************************************************************
     *                           Initialization Section                          *
     *****************************************************************************/

    public BundleCommand(LogWrapper logger) {
        super(logger);
    }


    /*****************************************************************************
     *                              Command Section                              *
     *****************************************************************************/

	private static Set<String> DODGY_METHODS = new HashSet<String>();
	static {
		// Holds fully qualified "class.method" names whose appearance as a method reference marks
		// reflective class loading; findSoftDependencies compares against exactly this form.
		DODGY_METHODS.add("java.lang.Class.forName");
		DODGY_METHODS.add("java.lang.ClassLoader.loadClass");
	}

    protected void outputPackageInfo(OwnedData<String> pkgName, Bundle dynamicImportProvider, boolean jrePackage) {
        // first records whether the dynamic-import phrase has been written, so the first match
        // gets the lead-in and later matches a comma.
        StringBuffer sb = new StringBuffer();
        boolean first = true;

        sb.append(pkgName.toString(dynamicImportProvider));
        // JRE packages take precedence: when jrePackage is true, no dynamic imports are examined.
        if (jrePackage) {
            sb.append(", which is provided by the JRE, but is not part of the java.* package space and should be satisfied" + " with explicit import-package");
        }
        else if (dynamicImportProvider != null) {
            for(OwnedData<ImportedPackage> importPkg : dynamicImportProvider.getDynamicImports()) {
                String importPkgExpr = importPkg.getData().getName();
                // Convert classloader pattern to regular expression pattern.
                String importPkgRegex = importPkgExpr.replace(".", "\\.").replace("*", ".*");
                // Dots are escaped and stars widened to turn the import expression into a regex.
                // "org.example.*" becomes "org\.example\..*", which matches "org.example.util" but
                // not "org.example" itself, and a lone "*" matches every package.
                if (Pattern.matches(importPkgRegex, pkgName.getData())) {
                    if (first) {
                        first = false;
                        sb.append(", which may be satisfied by dynamic import(s) ");
                    }
                    else {
                        sb.append(", ");
                    }
                    sb.append("\"" + importPkg.toString(dynamicImportProvider) + '"');
                }
            }
        }
        getLogger().add(sb.toString());
    }

    /**
     * Builds a mapping between a package and the bundle(s) that implement it.
     *
     * This routine will load the map with direct exports (exports from the
     * bundle that are contained within the bundle), and re-export packages
     * (exports from the bundle that are contained in bundles the given bundle depends
     * on, and re-export those packages).
     *
     * @param bundleSources List of paths to analyze.
     * @param latestOnly If the latest bundles as identified by version should be added,
     *                   or all bundles that export a package with that name.
     * @return Mapping between Java package and bundles that have the package name in
     *         their export list.
     */
    protected Map <String,Set<Bundle>> loadPackageProviderMap(List <File> bundleSources, boolean latestOnly) {
        // All paths are registered first, then a single process pass visits every bundle found.
        BundleIterator iter = new BundleIterator();
        for (File f : bundleSources) {
            iter.addBundleOrDirectory(f);
        }

        final Map <String,Set<Bundle>> packageToBundleMap = new TreeMap <String,Set<Bundle>> ();
        // Groups bundles by ComponentID, in the order they were met, for the re-export pass that
        // follows.
        final Map <ComponentID, Set<Bundle>> allBundlesFound = new HashMap <ComponentID, Set<Bundle>> ();

        (new BundleProcessor(getLogger()) {
            protected void manifestFound(String filePathName, Bundle b) {
                Set <Bundle> bundles = allBundlesFound.get(b.getComponentID());
                if (bundles == null) {
                    bundles = new LinkedHashSet <Bundle> ();
                    allBundlesFound.put(b.getComponentID(), bundles);
                }

                bundles.add(b);
                // Direct exports are mapped as each manifest arrives; re-exports wait until every
                // bundle is known.
                addToPackageMap(b.getExportedPackages(), b, packageToBundleMap, latestOnly);
            }
        }).process(iter);

        addReexportsToPackageMap(allBundlesFound, packageToBundleMap, latestOnly);
        return packageToBundleMap;
    }

    /**
     * Builds the same mapping as above from bundles already loaded, keeping all
     * bundles that export a package with that name.
     *
     * @param bundleMap Mapping between componentID and the bundles with it.
     * @return Mapping between Java package and bundles that have the package name in
     *         their export list.
     */
    protected Map <String,Set<Bundle>> loadPackageProviderMap(Map <ComponentID, Set<Bundle>> bundleMap) {
        // This variant always keeps every provider, because latestOnly is passed as false.
        Map <String,Set<Bundle>> packageToBundleMap = new TreeMap <String,Set<Bundle>> ();
        for (Set <Bundle> bundles : bundleMap.values()) {
            for (Bundle b : bundles) {
                addToPackageMap(b.getExportedPackages(), b, packageToBundleMap, false);
            }
        }
        addReexportsToPackageMap(bundleMap, packageToBundleMap, false);
        return packageToBundleMap;
    }

    private void addReexportsToPackageMap(Map <ComponentID, Set<Bundle>> allBundlesFound, Map <String,Set<Bundle>> packageToBundleMap, boolean latestOnly) {
        // We make a second pass because we need to resolve reexported packages.
        for (Set <Bundle> bundles : allBundlesFound.values()) {
            for (Bundle b : bundles) {
                Set<OwnedData<ExportedPackage>> reexportedPackages = new HashSet<OwnedData<ExportedPackage>>();
                // A new cycle set is made for each starting bundle. The collected set starts empty
                // and receives only re-exported packages, since direct exports are already mapped.
                computeReexports(b, allBundlesFound, reexportedPackages, new HashSet<Bundle>());

                // The re-exported packages are mapped to the re-exporting bundle b, not to the
                // bundle that actually contains them.
                addToPackageMap(reexportedPackages, b, packageToBundleMap, latestOnly);
                // Note: We're not putting the reexport Bundle objects back into the map,
                //       or all the exports will resolve back to the source bundles!
            }
        }
    }

    /**
     * Builds a mapping between a componentID and the set of bundles with that
     * componentID.
     * 
     * @param bundleSources List of paths to analyze.
     * @param outputPaths If each analyzed bundle path should be logged.
     * @return Mapping between componentID and the bundles found with it.
     */
    protected Map<ComponentID, Set<Bundle>> loadBundleMap(List <File> bundleSources, final boolean outputPaths) {
        BundleIterator iter = new BundleIterator();
        for (File f : bundleSources) {
            iter.addBundleOrDirectory(f);
        }

        // A TreeMap, so iteration follows ComponentID order.
        final Map<ComponentID, Set<Bundle>> bundleMap = new TreeMap <ComponentID, Set<Bundle>> ();
        (new BundleProcessor(getLogger()) {
            protected void bundleStart(String bundlePath) {
                // The push and the pop are guarded by the same flag, which keeps the log indent
                // balanced.
                if (outputPaths) {
                    getLogger().log("Analyzing " + bundlePath + "...");
                    getLogger().pushIndent();
                }
            }

        	protected void manifestFound(String filePathName, Bundle b) {
        		Set <Bundle> s = bundleMap.get(b.getComponentID());
        		if (s == null) {
        			s = new LinkedHashSet <Bundle>();
        			bundleMap.put(b.getComponentID(), s);
        		}

        		s.add(b);
        	}

            protected void bundleEnd(String bundlePath) {
                if (outputPaths) {
                    getLogger().popIndent();
                }
            }
        }).process(iter);

        return bundleMap;
    }

    /**
     * Merges in place. An ID missing from destination gets a new insertion-ordered set, and an
     * existing set absorbs the source bundles, with duplicates collapsed by the set. The source
     * map is only read.
     */
    protected static void addBundleMap(Map<ComponentID,Set<Bundle>> destination, Map<ComponentID,Set<Bundle>> addSource) {
        for (Map.Entry<ComponentID, Set<Bundle>> ent : addSource.entrySet()) {
            Set<Bundle> bundles = destination.get(ent.getKey());
            if (bundles == null) {
                bundles = new LinkedHashSet<Bundle>();
                destination.put(ent.getKey(), bundles);
            }
            bundles.addAll(ent.getValue());
        }
    }

    /**
     * Returns the latest bundle across all the bundles with the same ComponentID that matches the given dependency.
     *  
     * @param dep a BundleDependency
     * @return the best Bundle that matches the dependency, or null if no bundle has a prayer.
     */
    protected Bundle findBestBundle(Bundle bundle, BundleDependency dep, Map<ComponentID,Set<Bundle>> bundleMap) {
        Set<Bundle> matches = bundleMap.get(dep.getComponentID());

        Bundle bestMatch = null;
        if (matches != null) {
            for (Bundle match : matches) {
                // Keeps the highest in-range version, and because the comparison is strict, the
                // first of two equal versions wins. For candidates 1.0, 1.2 and 2.0 with 2.0 out
                // of range, 1.2 is returned.
                if ((dep.inRange(match.getVersion())) && ((bestMatch == null) || (bestMatch.getVersion().compareTo(match.getVersion()) < 0))) {
                   bestMatch = match;
                }
            }
        }

        // Null when no bundle with that ID is known or none falls within the range.
        return bestMatch;
    }

    protected static void findSoftDependencies(final ClassFile javaClass, final Map <String,Set<String>> softDependencies) {
		// Every method reference in the constant pool is visited. Only the owning class and the
		// method name are compared, so all overloads match.
		javaClass.visitConstantPool(new ConstantPoolVisitor() {
			protected void handleMethodRef(String className, String methodName, String methodType) {
				if (DODGY_METHODS.contains(className + '.' + methodName)) {
				    // Results are keyed by the scanned class's full name, and a TreeSet per class
				    // keeps the calls sorted and free of duplicates.
				    Set <String> s = softDependencies.get(javaClass.getFullClassName());
				    if (s == null) {
				        s = new TreeSet <String> ();
				        softDependencies.put(javaClass.getFullClassName(), s);
				    }

				    s.add(className + '.' + methodName);
				}
			}
		});
    }

    protected void outputSoftDependencies(Map <String,Set<String>> softDependencies) {
        boolean headerOutput = false;

        // An empty map logs nothing: the header and its indent are written only when the first
        // entry is met.
        for (Map.Entry <String,Set<String>> ent : softDependencies.entrySet()) {
            if (!headerOutput) {
                getLogger().add("bundle may contain soft dependencies:");
                getLogger().pushIndent();
                headerOutput = true;
            }

            // A single call fits on one line; several are listed beneath at one more indent level.
            if (ent.getValue().size() == 1) {
                getLogger().add("class " + ent.getKey() + " contains invocation of " + ent.getValue().iterator().next());
            }
            else {
                getLogger().add("class " + ent.getKey() + " contains invocation of:");
                getLogger().pushIndent();
                for (String s : ent.getValue()) {
                    getLogger().add(s);
                }
                getLogger().popIndent();
            }
        }

        if (headerOutput) {
            getLogger().popIndent();
            // After the indent is popped, the accumulated lines are closed with a warning-level
            // log call.
            getLogger().log(LogWrapper.WARNING);
        }
    }

    protected static String classSpecToPackage(String classSpec) {
        // Works on the result of classSpecToClass, so "[Lorg.example.Foo;" gives "org.example". A
        // class in the default package, or an empty name, gives ".".
        String className = classSpecToClass(classSpec);
        int index = className.lastIndexOf('.');
        return (index == -1) ? "." : className.substring(0, index);
    }

    protected static String classSpecToClass(String classSpec) {
        int i;

        // Counts the leading '[' array markers.
        for (i = 0; i < classSpec.length(); i++) {
            if ('[' != classSpec.charAt(i)) {
                break;
            }
        }

        if (i > 0) {
            // After the markers, 'L' starts an object type ending in ';', which is stripped:
            // "[[Lorg.example.Foo;" gives "org.example.Foo". Any other letter is a primitive, so
            // "[I" gives an empty string. A spec without '[' is returned unchanged.
            if ('L' == classSpec.charAt(i)) {
                return classSpec.substring(i + 1, classSpec.length() - 1);
            }
            else {
                return classSpec.substring(i + 1);
            }
        }
        else {
            return classSpec;
        }
    }

    protected static String entryNameToClassName(String entryName) {
	    // Drops the last extension and turns path separators into dots: "org/example/Foo.class"
	    // gives "org.example.Foo", and a name without a dot gives "".
	    int index = entryName.lastIndexOf('.');
	    if (index == -1) {
	        return "";
	    }
	    else {
		    return entryName.substring(0, index).replace('/', '.');
	    }
    }

    protected static String entryNameToPackageName(String entryName) {
        entryName = entryNameToClassName(entryName);

        // Get package component.
        int index = entryName.lastIndexOf('.');
        String packageName;
        // No dot and a leading dot both mean the default package, reported as "."; for example
        // "README" becomes "" and then ".".
        if ((index == -1) || (index == 0)) {
            packageName = ".";
        }
        else {
            packageName = entryName.substring(0, index);
        }

        return packageName;
    }

    /**
     * Returns true if the class is provided by the JRE.
     *
     * @param className class to check
     * @return true if class is from the JRE, false otherwise.
     */
    protected boolean isJREClass(String className) {
    	try {
			// Resolution is delegated to the parent of the loader that loaded this command's
			// class, and a class found there counts as JRE. Only ClassNotFoundException is treated
			// as absent; other loading errors reach the caller.
			getClass().getClassLoader().getParent().loadClass(className);
			return true;
		}
		catch (ClassNotFoundException cnfe) {
			return false;
		}
    }

    protected void checkName(String name) {
        // A leading "%" means the value is still a localization key that was not resolved from the
        // properties file.
        if ((name == null) || (name.length() == 0)) {
            getLogger().log(LogWrapper.WARNING, "name is missing, which violates best practices");
        }
        else if (name.startsWith("%")) {
            getLogger().log(LogWrapper.WARNING, "name uses localization variable which is missing from localization properties file");
        }
    }

    protected void checkVersion(VersionNumber version) {
        // Only the qualifier segment is checked; a version with an empty qualifier draws the
        // warning.
        if (version.getQualifier().length() == 0) {
            getLogger().log(LogWrapper.WARNING, "version qualifier segment is missing, which violates best practices");
        }
    }

    
    // TODO: move this to some constants tracker
    protected static final String MANIFEST_VENDOR = "TIBCO Software Inc.";
    
    protected void checkVendor(EnhancedComponentInfo cd) {
        // Only components whose ID starts with this prefix are examined. A missing or unresolved
        // vendor warns for all of them, while the exact vendor string is required only outside the
        // longer exempt prefix.
        if (cd.getComponentID().toString().startsWith("com.tibco")) {
            if ((cd.getVendor() == null) || (cd.getVendor().length() == 0)) {
                getLogger().log(LogWrapper.WARNING, "vendor name is missing or empty, which violates best practices");
            }
            else if (cd.getVendor().startsWith("%")) {
                getLogger().log(LogWrapper.WARNING, "vendor name uses localization variable which is missing from localization properties file");
            }
            else if (!cd.getComponentID().toString().startsWith("com.tibco.tpcl") && !MANIFEST_VENDOR.equals(cd.getVendor())) {
                getLogger().log(LogWrapper.WARNING, "vendor name \"" + cd.getVendor() + "\" is not \"" + MANIFEST_VENDOR + "\", and violates best practices");
            }
        }
    }


    /*****************************************************************************
     *                            Implementation Section                         *
     *****************************************************************************/

    private void addToPackageMap(Collection <OwnedData<ExportedPackage>> pkgList, Bundle providingBundle, Map <String,Set<Bundle>> packageToBundleMap, boolean latestOnly) {
        for (OwnedData<ExportedPackage> opkg : pkgList) {
        	// The first provider of a package name is always added, whatever latestOnly says.
        	Set <Bundle> s = packageToBundleMap.get(opkg.getData().getName());
        	if (s == null) {
        		s = new LinkedHashSet<Bundle>();
        		packageToBundleMap.put(opkg.getData().getName(), s);
        		s.add(providingBundle);
        	}
        	else {
        		boolean addBundle = true;

        		// Pruning happens only among bundles with the same ComponentID that export the
        		// same package version; providers with other IDs stay side by side. If X 1.0.0 and
        		// X 1.1.0 both export p at 2.0, only X 1.1.0 remains, in either arrival order.
        		if (latestOnly) {
	        		for (Iterator<Bundle> i = s.iterator(); i.hasNext(); ) {
	        			Bundle existing = i.next();

	        			if (existing.getComponentID().equals(providingBundle.getComponentID())) {
		        			OwnedData<ExportedPackage> existingPkg = existing.getExportedPackage(opkg.getData().getName());

		        			// Can there be a case where it is null?
		        			if ((existingPkg != null) && (existingPkg.getData().getVersion().equals(opkg.getData().getVersion()))) {
		        				// Existing is older, drop existing and add this new one.
		        				if (existing.getVersion().compareTo(providingBundle.getVersion()) < 0) {
		        					i.remove();
		        				}
		        				else {
		        					// Existing is newer (or missing version), don't add this one!
		        					addBundle = false;
		        				}
		        			}
	        			}
	        		}
        		}

        		if (addBundle) {
        			s.add(providingBundle);
        		}
        	}
        }
    }

    /**
     * Returns the list of reexported packages from the given bundle source, walking
     * up re-exported bundles (transitive re-exports). This routine will skip reading
     * from the list of bundles if the bundle is not in the bundleMap passed.
     *
     * @param b Bundle to check.
     * @param bundleMap mapping to check against for actual bundles to probe into for
     *                     re-exported objects.
     * @param exportedPackages On entry should be populated with the bundles direct
     *                         exports. When the routine terminates this will be
     *                         populated with all the exports.
     * @param cycleDetect Set should be initially empty.
     */
    private void computeReexports(Bundle b, Map <ComponentID, Set<Bundle>> bundleMap, Set <OwnedData <ExportedPackage>> exportedPackages, Set <Bundle> cycleDetect) {
        // The visited set stops re-export cycles, so if A re-exports B and B re-exports A, each is
        // walked only once.
        if (cycleDetect.contains(b)) {
            return;
        }

        cycleDetect.add(b);
        for (OwnedData <BundleDependency> odep : b.getDependencies()) {
            // Only dependencies whose visibility is exactly "reexport" are followed.
            if (odep.getData().getVisibility().equals("reexport")) {
                Bundle bestMatch = findBestBundle(b, odep.getData(), bundleMap);
                if (bestMatch != null) {
                    exportedPackages.addAll(bestMatch.getExportedPackages());

                    // This is for subsequent analysis so we have correct data.
                    // Note: After this point, we don't use this bundle for reexports!
                    for (OwnedData<ExportedPackage> pkg : bestMatch.getExportedPackages()) {
                        // Copies the packages into b's own export list, so getExportedPackages on
                        // b now includes them, and so does any later pass that reaches b.
                        b.addExportedPackage(pkg);
                    }

                    // Recursion follows chains: if A re-exports B and B re-exports C, A collects
                    // the packages of both B and C.
                    computeReexports(bestMatch, bundleMap, exportedPackages, cycleDetect);
                }
            }
        }
    }
}
