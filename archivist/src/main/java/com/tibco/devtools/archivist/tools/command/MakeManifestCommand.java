package com.tibco.devtools.archivist.tools.command;

import com.tibco.devtools.archivist.classfile.ClassFile;
import com.tibco.devtools.archivist.classfile.ClassFileFactory;
import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.eventgen.Bundle;
import com.tibco.devtools.common.eventgen.BundleDependency;
import com.tibco.devtools.common.eventgen.DirectoryResourceEntry;
import com.tibco.devtools.common.eventgen.ExportedPackage;
import com.tibco.devtools.common.eventgen.ImportedPackage;
import com.tibco.devtools.common.eventgen.JarProcessor;
import com.tibco.devtools.common.eventgen.OwnedData;
import com.tibco.devtools.common.eventgen.ResourceEntry;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.model.types.VersionNumberRange;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;

/**
 * Create a bundle manifest file given a set of dependent components and a source jar file.
 */
public class MakeManifestCommand extends BundleCommand
{
    /**
     * Constructor.
     *
     * @param logger
     */
    public MakeManifestCommand(LogWrapper logger)
    {
        super(logger);
    }

    /**
     * Set the file whose contents drive this command.  The file is a .jar
     * or an unzipped bundle root directory.
     *
     * @param bundleFile
     */
    public void setBundleFile(File bundleFile)
    {
        this.bundleFile = bundleFile;
    }

    /**
     * Set the manifest file to create for the indicated bundle file.  If not specified,
     * just produce output on the console.
     *
     * @param manifestFile May be <b>null</b>
     */
    public void setManifestFile(File manifestFile)
    {
        this.manifestFile = manifestFile;
    }

    /**
     * Set a list of directories or files that depended-upon components may lie in.
     *
     * @param componentDependencies
     */
    public void setDependentComponents(List<File> componentDependencies)
    {
        this.componentDependencies = componentDependencies;
    }

    /**
     * Set the symbolic name of the bundle.
     *
     * @param id
     */
    public void setSymbolicName(ComponentID id)
    {
        this.id = id;
    }

    /**
     * Set the name of the bundle.
     *
     * @param name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Set the version of the bundle.
     *
     * @param version
     */
    public void setVersion(VersionNumber version)
    {
        this.version = version;
    }

    /**
     * Set the set of imported packages for the bundle.
     */
    public void setImportPackages(Set<String> importPackages)
    {
        this.importPackages = importPackages;
    }

    /**
     * Set providing of additional warnings about soft dependencies.
     */
    public void setCheckSoftDependencies()
    {
        // Once enabled, this option cannot be turned off on the same instance.
        checkSoftDependencies = true;
    }

    @Override
    public void execute()
    {
        if (isHelping())
        {
            getLogger().log(
                    "-------------------------------------------------------------------------\n" +
                    "makeManifest\n" +
                    "\n" +
                    "    Create a bundle manifest file given a set of dependent components and a source jar file.\n" +
                    "    The command finds all package dependencies in the jar and maps them to entries in the\n" +
                    "    provided dependent components.  The resulting dependencies are then written to a skeletal bundle\n" +
                    "    manifest.  If no output file name is specified, a manifest summary is written to the console.\n" +
                    "\n" +
                    "    Arguments:\n" +
                    "\n" +
                    "        -bundleFile < file> = Name of the bundle jar file or folder bundle root directory to analyze.\n" +
                    "\n" +
                    "        -dependentComponents < file>...<fileN> = One or more bundle jars, directories of same, or directories containing MANIFEST.MF data\n" +
                    "        used to satisfy import dependencies of the analyzed jar file.\n" +
                    "\n" +
                    "        -manifestFile < file> = Name of the manifest file created by this command.\n" +
                    "\n" +
                    "        -importPackages <package1[:range1]>...<packageN[:rangeN]> = One or more packages to place on the manifest's import list.\n" +
                    "        Multiple -importPackage arguments are allowed, and any such packages will not generate require-bundle\n" +
                    "        dependencies\n"+
                    "\n" +
                    "        -name <name> = Desired human-readable name of the bundle.\n" +
                    "\n" +
                    "        -symbolicName <name> = Desired symbolic name of the bundle.\n" +
                    "\n" +
                    "        -version <version> = Desired bundle version.\n" +
                    "\n"+
                    "        -checkSoftDependencies = If present, output additional warnings about soft dependencies.\n" +
                    "\n" +
                    "    Examples:\n" +
                    "\n" +
                    "        makeManifest -dependentComponents /foo/bar/componentRootDir /foo/bar/foo.jar -bundleFile my.jar\n" +
                    "                     -name \"bundle description\" -version 1.2.3 -symbolicName foo.bundle -manifestFile /temp/MANIFEST.MF\n");
            return;
        }

        // Only the bundle file is always required; name, symbolic name and version are checked
        // only when a manifest file will be written, since the console summary does not need them.
        if (bundleFile == null)
            throw new Fault("no bundle jar file specified");
        if (!bundleFile.exists())
            throw new Fault("bundle file " + bundleFile.getAbsolutePath() + " does not exist");
        if (manifestFile != null && name == null)
            throw new Fault("no bundle name specified");
        if (manifestFile != null && id == null)
            throw new Fault("no bundle symbolic name specified");
        if (manifestFile != null && version == null)
            throw new Fault("no bundle version specified");

        if (manifestFile == null)
            getLogger().log(LogWrapper.INFO, "No manifest output file provided, writing manifest summary to console");
        else
            getLogger().log(LogWrapper.INFO, "Manifest output file is " + manifestFile.getAbsolutePath());

        // Default to no dependent components if none specified
        if (componentDependencies == null)
            componentDependencies = new ArrayList<>();

        // Validate the dependent component directories or jar files
        for (File componentFile : componentDependencies)
        {
            if (!componentFile.exists())
                throw new Fault("file " + componentFile.getAbsolutePath() + " does not exist");
        }

        // Load the map indicating which packages are provided by which jars
        getLogger().log("Loading component dependency sources...");
        getLogger().pushIndent();
        Map<String, Set<Bundle>> packageToBundleMap = loadPackageProviderMap(componentDependencies, true);
        getLogger().popIndent();

        // Create a manifest from the jar file contents
        Bundle bundle = createBundle(bundleFile, packageToBundleMap, name, id, version, importPackages);

        // Output the manifest
        outputBundleManifest(manifestFile, bundle);
    }

    /**
     * Given a bundle file, the set of dependencies necessary to resolve all of its imports,
     * and information to create the manifest file information to write to the manifest file.
     *
     * @param bundleFile
     * @param packageToBundleMap
     * @param name
     * @param id
     * @param version
     * @param importPackages
     * @return Bundle
     */
    private Bundle createBundle(File bundleFile,
            Map<String, Set<Bundle>> packageToBundleMap,
            String name, ComponentID id, VersionNumber version, Set<String> importPackages)
    {
        getLogger().log("");
        getLogger().log("");
        getLogger().log("Creating bundle manifest...");
        getLogger().pushIndent();

        final Bundle generatedManifest = new Bundle();

        generatedManifest.setName(name);
        generatedManifest.setComponentID(id);
        generatedManifest.setVersion(version);
        generatedManifest.setVendor("Sample Vendor Corp.");

        // Each spec is "package" or "package:range", split at the first colon. For "org.foo:1.0",
        // the name is "org.foo" and "1.0" goes to VersionNumberRange. Without a colon the import
        // carries no version range. The bare names are kept to filter the class references.
        final Set<String> importPackageNames = new HashSet<>();
        for (String packageSpec : importPackages)
        {
            ImportedPackage ip = new ImportedPackage();

            int idx = packageSpec.indexOf(':');
            if (idx != -1)
            {
                ip.setName(packageSpec.substring(0,idx));
                VersionNumberRange versionRange =
                    new VersionNumberRange(packageSpec.substring(idx + 1));
                ip.setRangeLow(versionRange.getLowVersion());
                ip.setRangeHigh(versionRange.getHighVersion());
                ip.setLowInclusive(versionRange.isLowInclusive());
                ip.setHighInclusive(versionRange.isHighInclusive());
            }
            else
            {
                ip.setName(packageSpec);
            }
            importPackageNames.add(ip.getName());

            generatedManifest.getImportedPackages().add(new OwnedData<>(generatedManifest, ip));
        }

        (new JarProcessor(getLogger())
        {
            @Override
            protected void jarStart(String fileName, JarFile jarFile)
            {
                // The entry count restarts for each jar and is summed over every entriesEnd
                // callback until jarEnd checks it.
                entryCount = 0;
            }

            @Override
            protected void entryRecord(String fileName, ResourceEntry entry)
            {
                String entryName = entry.getName();

                // Handle class files
                if (entryName.toLowerCase().endsWith(".class"))
                {
                    String packageName = entryNameToPackageName(entryName);
                    // Every package that holds a class is exported, so the bundle's own packages
                    // are never treated as external dependencies.
                    exports.add(packageName);

                    // Capture the references in the class
                    try
                    {
                        ClassFile javaClass = ClassFileFactory.INSTANCE.getClassFile(entry);
                        for (String rawDependency : javaClass.getClassRefs())
                        {
                            String dependencyPkg = classSpecToPackage(rawDependency);
                            String dependencyClass = classSpecToClass(rawDependency);
                            // A reference is dropped when its class part is empty, when it is a
                            // JRE class, or when its package is on the explicit import list.
                            // Dropped references never lead to an import or a bundle dependency.
                            if (dependencyClass.length() > 0 && !isJREClass(dependencyClass) && !importPackageNames.contains(dependencyPkg))
                                requiredPkgs.add(dependencyPkg);
                        }

                        findSoftDependencies(javaClass, softDependencies);
                    }
                    catch (Throwable cause)
                    {
                        // A class that cannot be read is logged and skipped, so one bad entry does
                        // not stop the scan.
                        getLogger().log(LogWrapper.ERROR, "error reading entry " + entryName + " in " + fileName + ": " + cause);
                    }
                }
            }

            @Override
            protected void entriesEnd(String fileName, int entryCount)
            {
                this.entryCount += entryCount;
            }

            @Override
            protected void jarEnd(String fileName, JarFile jarFile)
            {
                // All manifest assembly happens here, after every entry is recorded, because
                // required packages are filtered against the complete export set.
                if (entryCount == 0)
                    getLogger().log(LogWrapper.WARNING, "jar contains no resources or class files to analyze");

                // See if soft dependency info is warranted
                if (checkSoftDependencies)
                    outputSoftDependencies(softDependencies);

                // Create the list of exported packages
                for (String export : exports)
                {
                    ExportedPackage ep = new ExportedPackage();
                    ep.setName(export);

                    // The export version keeps only major, minor and service pack, with a null
                    // fourth part. Version 1.2.3 exports as 1.2.3. With no version set, exports
                    // carry none.
                    if (version != null)
                        ep.setVersion(new VersionNumber(version.getMajor(),version.getMinor(),version.getServicePack(),null));

                    generatedManifest.addExportedPackage(new OwnedData<>(generatedManifest, ep));
                }

                // Determine the bundle dependencies
                Map<ComponentID, OwnedData<BundleDependency>> dependentBundles = new HashMap<>();
                // Ensures the missing-provider header is logged once and its indent pushed once;
                // the indent is popped after the loop.
                boolean headerOutput = false;
                for (String requiredPkg : requiredPkgs)
                {
                    // Skip over packages exported by this bundle
                    if (exports.contains(requiredPkg))
                        continue;

                    // Determine the dependency bundles
                    OwnedData<String> requiredPkgData = new OwnedData<>(requiredPkg);

                    Set<Bundle> exportingBundles = packageToBundleMap.get(requiredPkg);
                    // Packages that no dependency exports are only reported. They become neither
                    // an import nor a bundle dependency.
                    if (exportingBundles == null || exportingBundles.size() == 0)
                    {
                        // No bundles export the required package (packages on the import
                        // list were already left out of the required set), so complain
                        // that we couldn't find where the required package lived.
                        if (!headerOutput)
                        {
                            getLogger().add("bundle depends on the following packages and no bundle in the dependency set exports them");
                            getLogger().pushIndent();
                            headerOutput = true;
                        }

                        outputPackageInfo(requiredPkgData, null, false);
                        continue;
                    }

                    // No need to include depencency on a bundle that is providing an extracted import
                    if (importPackageNames.contains(requiredPkg))
                        continue;

                    // Determine the newest version of the bundle that can provide the required package
                    Bundle bestDependency = null;

                    // The newest version among all exporting bundles wins, even across different
                    // component IDs. If any exporter is already a bundle dependency, the package
                    // is treated as covered and nothing new is added.
                    for (Bundle dependentBundle : exportingBundles)
                    {
                        // If we already have a dependency on the indicated bundle, quit because
                        // we have a different version of the same bundle.
                        if (dependentBundles.containsKey(dependentBundle.getComponentID()))
                        {
                            bestDependency = null;
                            break;
                        }

                        // Save the newest version
                        if (bestDependency == null || bestDependency.getVersion().compareTo(dependentBundle.getVersion()) < 0)
                            bestDependency = dependentBundle;
                    }

                    // Recall that if bestDependency is null, then we already have a dependency on this package.
                    if (bestDependency != null)
                    {
                        // Packages under this prefix become package imports rather than bundle
                        // dependencies. They never enter dependentBundles, so they do not suppress
                        // later packages from the same bundle.
                        if (requiredPkg.startsWith("com.tibco."))
                        {
                            // Use a package import for these packages
                            ImportedPackage ip = new ImportedPackage();

                            ip.setName(requiredPkg);
                            ip.setRangeLow(new VersionNumber(bestDependency.getVersion().getMajor(),
                                                             bestDependency.getVersion().getMinor(),
                                                             bestDependency.getVersion().getServicePack(),
                                                             null));
                            ip.setLowInclusive(true);
                            // The range runs from the provider's version up to the next major. For
                            // 2.5.1 it is [2.5.1, 3.0.0).
                            ip.setRangeHigh(new VersionNumber(ip.getRangeLow().getMajor()+1,0,0,null));
                            ip.setHighInclusive(false);

                            generatedManifest.getImportedPackages().add(new OwnedData<>(generatedManifest, ip));
                       }
                       else
                       {
                            // Add the dependency
                            BundleDependency dep = new BundleDependency();
                            dep.setComponentID(bestDependency.getComponentID());
                            dep.setRangeLow(new VersionNumber(bestDependency.getVersion().getMajor(),
                                                                 bestDependency.getVersion().getMinor(),
                                                                 bestDependency.getVersion().getServicePack(),
                                                                 null));
                            dep.setLowInclusive(true);
                            // Same range rule as for package imports: provider 2.5.1 gives [2.5.1,
                            // 3.0.0).
                            dep.setRangeHigh(new VersionNumber(dep.getRangeLow().getMajor()+1,0,0,null));
                            dep.setHighInclusive(false);

                            // Keyed by component ID, so a bundle appears at most once however many
                            // of its packages are used.
                            dependentBundles.put(dep.getComponentID(), new OwnedData<>(generatedManifest, dep));
                       }
                    }
                }
                if (headerOutput)
                {
                    getLogger().popIndent();
                    getLogger().log(LogWrapper.WARNING);
                }
                // Dependencies are attached only after all required packages are processed; the
                // map keeps one entry per bundle.
                generatedManifest.getDependencies().addAll(dependentBundles.values());
            }

            /**
             * Reports a folder bundle as a jar whose entries are the files under the folder.
             */
            @Override
            public void process(File file)
            {
                if (!file.isDirectory())
                {
                    super.process(file);
                    return;
                }
                jarStart(file.getPath(), null);
                processFolder(file.getPath(), file, file);
                jarEnd(file.getPath(), null);
            }

            private void processFolder(String fileName, File rootDir, File dir)
            {
                for (File f : dir.listFiles())
                {
                    entryRecord(fileName, new DirectoryResourceEntry(rootDir, f));
                    if (f.isDirectory())
                        processFolder(fileName, rootDir, f);
                    else
                        entryCount++;
                }
            }

            private Set<String> exports = new HashSet<>();
            // Sorted order makes the package processing order alphabetical, which decides which
            // package first claims a provider bundle.
            private Set<String> requiredPkgs = new TreeSet<>();
            private Map<String, Set<String>> softDependencies = new TreeMap<>();
            private int entryCount;
        }).process(bundleFile);

        // Matches the push at the start of this method.
        getLogger().popIndent();

        return generatedManifest;
    }

    /**
     * Output the manifest.  If manifestFile is null, just output a manifest summary.
     *
     * @param manifestFile
     * @param bundle
     */
    private void outputBundleManifest(File manifestFile, Bundle bundle)
    {
        getLogger().log("");
        getLogger().log("");
        if (manifestFile == null)
        {
            getLogger().log("Manifest summary...");
            getLogger().add("{");
            getLogger().pushIndent();
            getLogger().add("Exported packages {");
            getLogger().pushIndent();
            for (OwnedData<ExportedPackage> exportedPackage : bundle.getExportedPackages())
                getLogger().add(exportedPackage.getData());
            getLogger().popIndent();
            getLogger().add("}");
            // The imported section appears only when non-empty, while exports and dependent
            // bundles are always listed, even if empty.
            if (bundle.getImportedPackages().size() > 0)
            {
                getLogger().add("Imported packages {");
                getLogger().pushIndent();
                for (OwnedData<ImportedPackage> importedPackage : bundle.getImportedPackages())
                    getLogger().add(importedPackage.getData());
                getLogger().popIndent();
                getLogger().add("}");
            }
            getLogger().add("Dependent bundles {");
            getLogger().pushIndent();
            for (OwnedData<BundleDependency> dependency : bundle.getDependencies())
                getLogger().add(dependency.getData());
            getLogger().popIndent();
            getLogger().add("}");
            getLogger().popIndent();
            getLogger().add("}");
            getLogger().log();
        }
        else
        {
            getLogger().log("Writing manifest...");
            try
            {
                // Any failure while writing is rethrown as a Fault, so the "Manifest written"
                // message appears only after a successful write.
                bundle.writeManifest(new FileWriter(manifestFile));
            }
            catch (Exception e)
            {
                throw new Fault(e);
            }
            getLogger().log("Manifest written");
        }
        getLogger().log("Done");
    }

    // Values set from parsing
    private List<File> componentDependencies;
    private File bundleFile;
    private File manifestFile;
    private String name;
    private ComponentID id;
    private VersionNumber version;
    /**
     * Defaults to empty so the spec loop and the contains checks work when no imports are given.
     */
    private Set<String> importPackages = new HashSet<>();
    private boolean checkSoftDependencies;
}
