/*
 * Reads the classes and resources of each analyzed bundle, records which packages their class
 * references need, and reports for each needed package which bundles export it and how the
 * bundle's manifest reaches that provider. execute checks the inputs and hands them to the
 * list-based outputDependencies, which runs three phases in order: loadBundleInfo builds
 * per-bundle records through BundleProcessor callbacks, loadPackageProviderMap maps package names
 * to exporting bundles, and the per-bundle outputDependencies writes the report. Fragments are
 * merged into their hosts only after every bundle has been read. Both setters must be called
 * before execute, though the dependent list may stay null.
 */
package com.tibco.devtools.archivist.tools.command;

import com.tibco.devtools.archivist.classfile.ClassFile;
import com.tibco.devtools.archivist.classfile.ClassFileFactory;
import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.eventgen.Bundle;
import com.tibco.devtools.common.eventgen.BundleDependency;
import com.tibco.devtools.common.eventgen.BundleProcessor;
import com.tibco.devtools.common.eventgen.ExportedPackage;
import com.tibco.devtools.common.eventgen.ImportedPackage;
import com.tibco.devtools.common.eventgen.OwnedData;
import com.tibco.devtools.common.eventgen.ResourceEntry;
import com.tibco.devtools.common.iterator.BundleIterator;
import com.tibco.neo.model.types.ComponentID;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class PackageDependenciesCommand extends BundleCommand
	{
	/**
	 * Bundles whose package needs are reported; execute throws a Fault if this is null or empty.
	 */
	private List<File>				filesToAnalyze;
	/**
	 * Extra bundles or folders that only serve as possible package providers; their own needs are
	 * never reported.
	 */
	private List<File>				dependentComponents;
	
	private final static String		HELP
	= 	"-------------------------------------------------------------------------\n"	+
		"packageDependencies\n" +
		"\n" +
		"    Output detailed information on the package dependencies of one or more bundles.\n" +
		"    The command finds all package dependencies in the analyzed JARs and maps them to exported\n"	+
		"    packages in the specified bundle dependency set.  It then outputs for each analyzed bundle all\n"	+
		"    its required packages, the dependent bundles that export those packages, and the analyzed bundle\n"	+
		"    packages that contain the dependencies.\n" +
		"\n" +
		"    Arguments:\n" +
		"\n" +
		"        -analyzedFiles <file1>...<fileN> = One or more bundle JARs file or folder bundle root directories whose\n" +
		"        manifests will be verified.\n" +
		"\n" +
		"        -dependentComponents <file1>...<fileN> = One or more bundle JARs file or folder bundle root directories that\n" +
		"        contribute to available dependencies but whose manifests are not verified.\n" +
		"\n" +
		"    Examples:\n" +
		"\n" +
		"        packageDependencies -analyzedFiles /foo/bar/componentRootDir /foo/bar/foo.jar -dependentComponents /foo/eclipse/plugins\n";
	
		
	public PackageDependenciesCommand(LogWrapper logger)
		{
		super(logger);
		}

	public void setDependentComponents(List<File> dependentComponents)
		{
		this.dependentComponents = dependentComponents;
		}

	public void setAnalyzedFiles(List<File> filesToAnalyze)
		{
		this.filesToAnalyze = filesToAnalyze;
		}

	/**
	 * Help output returns before any validation. Every path in both lists is checked for existence
	 * before analysis starts, so a bad path fails with a Fault before any report is logged.
	 */
	@Override
	public void execute()
		{
		if(isHelping())
			{
			getLogger().log(HELP);
			return;
			}
		if(filesToAnalyze == null || filesToAnalyze.size() == 0)
			throw new Fault("no files to analyze have been specified");
		
		if(dependentComponents == null)
			dependentComponents = new ArrayList<File>();
			
		//------------------------------------------------------------------------
		// Check the files
		//------------------------------------------------------------------------
		for(File file : filesToAnalyze)
			{
			if(!file.exists()) throw new Fault("file " + file.getAbsolutePath() + " does not exist");
			}
		for(File file : dependentComponents)
			{
			if(!file.exists()) throw new Fault("file " + file.getAbsolutePath() + " does not exist");
			}
		
		outputDependencies(filesToAnalyze, dependentComponents);
		}
	
	/**
	 * Per required package, for one bundle: classCount rises once per class reference into the
	 * package, jreClassCount once per reference that isJREClass accepts, and dependingPackages
	 * holds the bundle's own packages that made those references, kept sorted for output.
	 */
	private class RequiredPackageInfo
		{
		private int					classCount;
		private int					jreClassCount;
		private Set<OwnedData<String>>	dependingPackages = new TreeSet<OwnedData<String>>();
		
		public int getJREClassCount()
			{
			return jreClassCount;
			}

		public int getClassCount()
			{
			return classCount;
			}

		public Set<OwnedData<String>> getDependingPackages()
			{
			return dependingPackages;
			}

		public void incrJREClassCount()
			{
			jreClassCount++;
			}

		public void incrClassCount()
			{
			classCount++;
			}
		}
		
	/**
	 * Adds, to the inherited bundle record, the packages this bundle's classes reference, sorted
	 * by key so the report comes out in a stable order.
	 */
	private class PkgDepBundleInfo extends BundleInfo
		{
		private SortedMap<OwnedData<String>, RequiredPackageInfo> requiredPkgs
			= new TreeMap<OwnedData<String>, RequiredPackageInfo>();

		
		public PkgDepBundleInfo(String name)
			{
			super(name);
			}

		public SortedMap<OwnedData<String>, RequiredPackageInfo> getRequiredPkgMap()
			{
			return requiredPkgs;
			}
		
		/**
		 * The host version is checked here again, so a direct call with an out-of-range host does
		 * nothing. putAll means that for a key present in both maps the fragment's
		 * RequiredPackageInfo replaces the host's; the counts are not added together.
		 */
		public void mergeFragment(PkgDepBundleInfo fragmentInfo)
			{
			if(!fragmentInfo.getManifest().getFragmentHost().inRange(getManifest().getVersion()))
				return;
			
			super.mergeFragment(fragmentInfo);
			
			getRequiredPkgMap().putAll(fragmentInfo.getRequiredPkgMap());
			}
		}
	
	private void outputDependencies(List<File> filesToAnalyze, List<File> dependentComponents)
		{
		//------------------------------------------------------------------------
		// Analyze the specified bundles
		//------------------------------------------------------------------------
		getLogger().log("Analyzing bundles...");
		getLogger().pushIndent();
		Collection<PkgDepBundleInfo> bundleInfo = loadBundleInfo(filesToAnalyze);
		getLogger().popIndent();
		
		//------------------------------------------------------------------------
		// Analyze the available dependencies
		//------------------------------------------------------------------------
		List<File> dependencySources = new ArrayList<File>();
		// The analyzed bundles are also providers, so one analyzed bundle can satisfy another's
		// needs.
		dependencySources.addAll(filesToAnalyze);
		dependencySources.addAll(dependentComponents);
		
		getLogger().log("");
		getLogger().log("");
		getLogger().log("Analyzing bundle dependencies...");
		getLogger().pushIndent();
		Map<String, Set<Bundle>> dependencyPackageMap = loadPackageProviderMap(dependencySources, false);
		getLogger().popIndent();
		
		//------------------------------------------------------------------------
		// Output the info
		//------------------------------------------------------------------------
		for(PkgDepBundleInfo bi : bundleInfo)
			outputDependencies(bi, dependencyPackageMap);
		
		getLogger().log("");
		getLogger().log("");
		getLogger().log("Done");
		}

	/**
	 * The TreeSet orders and deduplicates records by BundleInfo's natural ordering. fastLookupMap
	 * groups records by component ID so that fragments can find every host version without
	 * scanning the whole set.
	 */
	@SuppressWarnings("unchecked")
	private Collection<PkgDepBundleInfo> loadBundleInfo(List<File> filesToAnalyze)
		{
		BundleIterator bundleIterator = new BundleIterator();
		for(File bundleFile : filesToAnalyze)
			bundleIterator.addBundleOrDirectory(bundleFile);

		Collection<PkgDepBundleInfo> bundleInfoSet
			= new TreeSet<PkgDepBundleInfo>();
		
		final Map<ComponentID, Set<PkgDepBundleInfo>> fastLookupMap
			= new HashMap<ComponentID, Set<PkgDepBundleInfo>>();
		
		new BundleProcessor(getLogger())
			{
			// Shared across the callbacks of one bundle; bundleStart replaces it, so each callback
			// acts on the bundle being walked.
			private PkgDepBundleInfo			currentBundleInfo;
			// Sum of the counts passed to entriesEnd for the current bundle; it is reset in
			// bundleStart and read in bundleEnd.
			private int								entryCount;

			protected void bundleStart(String bundlePath)
				{
				final String bundleName = new File(bundlePath).getName();
				entryCount = 0;
				
				currentBundleInfo = new PkgDepBundleInfo(bundleName);
				getLogger().log("Analyzing " + bundlePath + "...");
				getLogger().pushIndent();
				}

			@Override
			protected void manifestFound(String filePathName, Bundle b)
				{
				currentBundleInfo.setManifest(b);
				}

			protected void entryRecord(String fileName, ComponentID owningComponentID, ResourceEntry entry)
				{
				// Can't process anything if we don't have a manifest yet
				if(currentBundleInfo.getManifest() == null)
					return;
				
				String entryName = entry.getName();
				
				//------------------------------------------------------------------------
				// Process a Java class
				//------------------------------------------------------------------------
				if(entryName.toLowerCase().endsWith(".class"))
					{
					// Every package that holds a class counts as exported by the bundle, whatever
					// the manifest declares. It is added before parsing, so a class that fails to
					// parse still marks its package as present.
					OwnedData<String> exportedPkg = new OwnedData<String>(currentBundleInfo.getManifest(), entryNameToPackageName(entryName));
					currentBundleInfo.getExports().add(exportedPkg);
					
					try	{
						ClassFile javaClass = ClassFileFactory.INSTANCE.getClassFile(entry);						
						
						for(String rawDependency : javaClass.getClassRefs())
							{
							// Both keys share the current manifest as owner, so a required key
							// equals an export key whenever the package names match; bundleEnd's
							// pruning relies on this.
							OwnedData<String> dependencyPkg = new OwnedData<String>(currentBundleInfo.getManifest(), classSpecToPackage(rawDependency));							
							String dependencyClass = classSpecToClass(rawDependency);
							
							// References that yield an empty class name are skipped. For example,
							// a class in package p with two references into package q adds p to
							// q's depending packages and raises q's classCount by two.
							if(dependencyClass.length() > 0)
								{
								RequiredPackageInfo rpi = currentBundleInfo.getRequiredPkgMap().get(dependencyPkg);
								if(rpi == null)
									{
									rpi = new RequiredPackageInfo();
									currentBundleInfo.getRequiredPkgMap().put(dependencyPkg, rpi);
									}
								rpi.getDependingPackages().add(exportedPkg);
								rpi.incrClassCount();
								if(isJREClass(dependencyClass)) rpi.incrJREClassCount();
									
								}
							}
					
						// On success the method ends here; on failure the catch only logs, because
						// the resource branch below is an else and is not reached.
						return;
						}
					catch(Throwable cause)
						{
						getLogger().log(LogWrapper.ERROR, "error reading entry " + entryName + " in " + fileName + ": " + cause);							
						}
					}
				//------------------------------------------------------------------------
				// Process everything else
				//------------------------------------------------------------------------
				else if(!entry.isDirectory())
					currentBundleInfo.getExports().add(new OwnedData<String>(currentBundleInfo.getManifest(), entryNameToPackageName(entryName)));
				}

			protected void entriesEnd(String fileName, int entryCount)
				{
				this.entryCount += entryCount;
				}

			// Bundles without a manifest are left out of the results, but the indent is popped in
			// every case to balance the push in bundleStart.
			protected void bundleEnd(String bundlePath)
				{
				if(currentBundleInfo.getManifest() != null)
					{
					if(entryCount == 0)
						getLogger().log(LogWrapper.WARNING, "bundle contains no resources or class files to analyze");

					// Adding before pruning is fine because the set holds this same object, which
					// the loop below changes in place.
					bundleInfoSet.add(currentBundleInfo);
					
					Iterator<Map.Entry<OwnedData<String>, RequiredPackageInfo>> i
						= currentBundleInfo.getRequiredPkgMap().entrySet().iterator();
					
					// Remove any dependencies on self-exported packages
					while(i.hasNext())
						{
						OwnedData<String> requiredPkg = i.next().getKey();
						if(currentBundleInfo.getExports().contains(requiredPkg))
							i.remove();
						}
					
					// Add to the fast lookup map
					Set<PkgDepBundleInfo> lookupSet 
						= fastLookupMap.get(currentBundleInfo.getManifest().getComponentID());
					if(lookupSet == null)
						{
						lookupSet = new HashSet<PkgDepBundleInfo>();
						fastLookupMap.put(currentBundleInfo.getManifest().getComponentID(), lookupSet);
						}
					lookupSet.add(currentBundleInfo);
					}
				getLogger().popIndent();
				}
			}
		.process(bundleIterator);
		
		// Merge fragments into hosts
		for(PkgDepBundleInfo fragmentInfo : bundleInfoSet)
			{
			BundleDependency fragmentHost = fragmentInfo.getManifest().getFragmentHost();
			if(fragmentHost == null) continue;
			
			Set<PkgDepBundleInfo> hostBundles = fastLookupMap.get(fragmentHost.getComponentID());
			if(hostBundles != null)
				{
				for(PkgDepBundleInfo hostInfo : hostBundles)
					{
					if(fragmentHost.inRange(hostInfo.getManifest().getVersion()))
						hostInfo.mergeFragment(fragmentInfo);
					}
				}
			}
		
		return bundleInfoSet;
		}
	
	/**
	 * Builds a map from each required package to its providers and then logs one block per
	 * required package, pushing and popping indents in pairs.
	 */
	private void outputDependencies(PkgDepBundleInfo bundleInfo, Map<String, Set<Bundle>> dependencyPackageMap)
		{
		getLogger().log("");
		getLogger().log("");
		getLogger().log("Outputting " + bundleInfo.getName() + " package dependencies...");
		getLogger().pushIndent();
		
		//------------------------------------------------------------------------
		// Build a map of required package to the bundles that provide it
		//------------------------------------------------------------------------
		Map<OwnedData<String>, Set<Bundle>> requiredPackageProvidingBundles = new HashMap<OwnedData<String>, Set<Bundle>>();
		for(OwnedData<String> requiredPkg : bundleInfo.getRequiredPkgMap().keySet())
			{
			// The lookup uses only the package name, so the key's owning manifest does not affect
			// which providers are found.
			Set<Bundle> exportingBundles = dependencyPackageMap.get(requiredPkg.getData());
			if(exportingBundles == null || exportingBundles.size() == 0)
				{
				// A null value marks a package with no exporter; the output loop below turns it
				// into a warning.
				requiredPackageProvidingBundles.put(requiredPkg, null);
				continue;
				}
			
			Set<Bundle> providers = new HashSet<Bundle>();
			for(Bundle dependentBundle : exportingBundles)
				{
				providers.add(dependentBundle);
				}
			requiredPackageProvidingBundles.put(requiredPkg, providers);
			}
		
		//------------------------------------------------------------------------
		// Output the dependency info
		//------------------------------------------------------------------------
		for(Map.Entry<OwnedData<String>, RequiredPackageInfo> ent : bundleInfo.getRequiredPkgMap().entrySet())
			{
			OwnedData<String> pkgName = ent.getKey();
			RequiredPackageInfo rpi = ent.getValue();
			getLogger().log("Package " + pkgName.toString(bundleInfo.getManifest()) + " dependency information");
			getLogger().pushIndent();
			
			// Deal with java.* packages
			if(rpi.getJREClassCount() == rpi.getClassCount() && pkgName.getData().startsWith("java."))
				{
				getLogger().log("Dependent package's classes are java.* and are entirely provided by the JRE");
				}
			else
				{
				// With no JRE-provided references, no JRE line is logged. Example: three
				// references into a javax package, one accepted by isJREClass, gives 1 < 3 and the
				// NOT java.* partial message.
				if(rpi.getJREClassCount() > 0)
					{
					if(rpi.getJREClassCount() < rpi.getClassCount())
						{
						if(pkgName.getData().startsWith("java."))
							getLogger().log("Dependent package's classes are java.*, are partially provided by the JRE, and the rest are provided externally");
						else
							getLogger().log("Dependent package's classes are NOT java.*, are partially provided by the JRE, and the rest are provided externally");
						}
					else
						{
						// Reached when every reference is JRE-provided but the name does not start
						// with java., so exporters are still checked below.
						getLogger().log("Dependent package's classes are NOT java.* and are entirely provided by the JRE");											
						}				
					}
	
				getLogger().log("Referenced from packages:");
				getLogger().pushIndent();
				for(OwnedData<String> dependingPackage : rpi.getDependingPackages())
					{
					getLogger().log(dependingPackage.toString(bundleInfo.getManifest()));
					}
				getLogger().popIndent();
	
				// Check exports
				Set<Bundle> exportingBundles = requiredPackageProvidingBundles.get(pkgName);
				if(exportingBundles == null)
					{
					getLogger().log(LogWrapper.WARNING, "dependent package is not exported by any bundle in the dependency set");
					}
				else 
					{
					// A single provider is logged on the same line; several providers are listed
					// one per indented line.
					if(exportingBundles.size() == 1)
						{
						getLogger().log("Dependent package is provided by " + formatDependencyProviderInfo(exportingBundles.iterator().next(), pkgName.getData(), bundleInfo.getManifest()));
						}
					else
						{
						getLogger().log("Dependent package is provided by:");
						getLogger().pushIndent();
						for(Bundle exportingBundle : exportingBundles)
							{
							getLogger().log(formatDependencyProviderInfo(exportingBundle, pkgName.getData(), bundleInfo.getManifest()));
							}
						getLogger().popIndent();														
						}
					}
				}
			getLogger().popIndent();
			}
		getLogger().popIndent();
		}

	/**
	 * Checks how dependingBundle's manifest reaches providingBundle, in a fixed order: an exact
	 * Import-Package name, then dynamic imports, then a bundle dependency on the provider's
	 * component ID, and finally a warning. The first matching entry decides the result even if
	 * later entries would match too. Each returned string starts with the providing bundle.
	 */
	private String formatDependencyProviderInfo(Bundle providingBundle, String pkgName, Bundle dependingBundle)
		{
		// Check for a direct import
		for(OwnedData<ImportedPackage> importedPackage : dependingBundle.getImportedPackages())
			{
			if(!pkgName.equals(importedPackage.getData().getName()))
				continue;
			
			OwnedData<ExportedPackage> exportedPackage = providingBundle.getExportedPackage(pkgName);
			if(exportedPackage == null)
				return providingBundle + " via package import: WARNING -- " + providingBundle + " does not export this package!";
			
			// The import's version range is tested against the version the provider exports, not
			// against the provider bundle's own version.
			if(importedPackage.getData().inRange(exportedPackage.getData().getVersion()))
				return providingBundle + " via package import";
			else
				return providingBundle + " via package import: WARNING -- " + importedPackage + " incompatible with exported " + exportedPackage;
			}
		
		// Check for a dynamic import
		for(OwnedData<ImportedPackage> dynamicImport : dependingBundle.getDynamicImports())
			{
			// Dots are escaped and wildcards become ".*", so "com.foo.*" becomes "com\.foo\..*".
			// That matches "com.foo.bar", but not "com.fooX" nor "com.foo" itself. Pattern.matches
			// must match the whole name.
			String importPkgRegex = dynamicImport.getData().getName().replace(".", "\\.").replace("*", ".*");
			if(!Pattern.matches(importPkgRegex, pkgName))
				continue;

			OwnedData<ExportedPackage> exportedPackage = providingBundle.getExportedPackage(pkgName);
			if(dynamicImport.getData().inRange(exportedPackage.getData().getVersion()))
				return providingBundle + " via dynamic package import";
			else
				return providingBundle + " via dynamic package import: WARNING -- " + dynamicImport + " incompatible with exported " + exportedPackage;
			}

		// Check for a bundle dependency
		for(OwnedData<BundleDependency> dep : dependingBundle.getDependencies())
			{
			if(dep.getData().getComponentID().equals(providingBundle.getComponentID()))
				{
				// Here the range is tested against the providing bundle's own version, since a
				// bundle dependency names the whole bundle.
				if(dep.getData().inRange(providingBundle.getVersion()))
					return providingBundle + " via bundle dependency";
				else
					return providingBundle + " via bundle dependency: WARNING -- " + dep + " incompatible with " + providingBundle;
				}
			}
		
		// Reached when the provider exports the package but no import, dynamic import or bundle
		// dependency in the depending manifest refers to it.
		return providingBundle + ": WARNING -- not found in any manifest dependency specification";
		}
	}
