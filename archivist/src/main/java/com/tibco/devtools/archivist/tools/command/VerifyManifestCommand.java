/*
 * Checks OSGi bundle manifests against what the bundles' own class files and the other supplied
 * bundles actually provide and need. execute validates the inputs set through the setters and then
 * hands the two file lists to verifyBundles. verifyBundles analyzes only the files to verify,
 * folding fragments into their hosts, and builds ID and package lookup maps from both lists. It
 * then runs, per bundle, best-practice, export, split-package, class-path, dependency and cycle
 * checks. Each check gathers its findings under a header with add and pushIndent, then ends the
 * block with popIndent and a log call at WARNING or INFO level.
 */
package com.tibco.devtools.archivist.tools.command;

import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.eventgen.Bundle;
import com.tibco.devtools.common.eventgen.BundleDependency;
import com.tibco.devtools.common.eventgen.ExportedPackage;
import com.tibco.devtools.common.eventgen.ImportedPackage;
import com.tibco.devtools.common.eventgen.OwnedData;
import com.tibco.devtools.common.iterator.BundleIterator;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A command with setter-configured state: the setters must be called before execute, because
 * execute reads the file lists and the two flags only once, at the start of a run.
 */
public class VerifyManifestCommand extends BundleCommand {

	public VerifyManifestCommand(LogWrapper logger) {
		super(logger);
	}

	/**
	 * @param dependentComponents The dependentComponents to set.
	 */
	public void setDependentComponents(List<File> dependentComponents) {
		// Optional input. execute replaces null with an empty list, so these bundles only add to
		// the dependency maps and are never verified themselves.
		this.dependentComponents = dependentComponents;
	}

	/**
	 * @param filesToAnalyze The filesToAnalyze to set.
	 */
	public void setAnalyzedFiles(List<File> filesToAnalyze) {
		// Required input. execute throws a Fault when this list is null or empty.
		this.filesToAnalyze = filesToAnalyze;
	}

	/**
	 * Enables soft dependencies checking
	 */
	public void setCheckSoftDependencies() {
		// There is no way to clear the flag once set. When it is on, verifyBundle logs each
		// bundle's soft dependencies before running any other check.
		checkSoftDependencies = true;
	}

	public void setEclipseBestPractices() {
		// Relaxes three checks: the warning about require-bundle dependencies, the rule that each
		// exported package must also be imported, and the note about missing "uses" clauses.
		eclipseBestPractices = true;
	}

	public void execute() {
		// Help mode only prints usage. It returns before any validation, so no file lists are
		// needed.
		if (isHelping()) {
			getLogger().log(
				"-------------------------------------------------------------------------\n" +
				"verifyManifest\n" +
				"\n" +
				"    Verify one or more bundle manifest files against each other.\n" +
				"    The command finds all package dependencies in the analyzed JARs and maps them to entries in their\n" +
				"    manifests.  The resulting dependencies are then compared against each analyzed JAR's manifest.\n" +
				"\n" +
				"    Arguments:\n" +
				"\n" +
				"        -analyzedFiles <file1>...<fileN> = One or more bundle JARs file or folder bundle root directories whose\n" +
				"        manifests will be verified.\n" +
				"\n" +
				"        -dependentComponents <file1>...<fileN> = One or more bundle JARs file or folder bundle root directories that\n" +
				"        contribute to available dependencies but whose manifests are not verified.\n" +
				"\n" +
				"        -checkSoftDependencies = If present, output additional warnings about soft dependencies.\n" +
				"\n" +
				"    Examples:\n" +
				"\n" +
				"        verifyManifest -analyzedFiles /foo/bar/componentRootDir /foo/bar/foo.jar -dependentComponents /foo/eclipse/plugins\n"
			);
			return;
		}
		// An empty list is treated like a missing one. With nothing to verify, no later step would
		// produce output.
		if ((filesToAnalyze == null) || (filesToAnalyze.size() == 0)) {
			throw new Fault("no files to analyze have been specified");
		}
		// Normalizing null to an empty list here lets the existence check and verifyBundles
		// iterate without null checks.
		if (dependentComponents == null) {
			dependentComponents = new ArrayList();
		}
		// Every path in both lists is checked before any analysis starts. A single missing file
		// therefore aborts the whole run with a Fault, and nothing is analyzed or logged.
		for (Iterator i = dependentComponents.iterator(); i.hasNext(); ) {
			File f = (File)i.next();
			if (!f.exists()) {
				throw new Fault("file " + f.getAbsolutePath() + " does not exist");
			}
		}
		for (Iterator i = filesToAnalyze.iterator(); i.hasNext(); ) {
			File f = (File)i.next();
			if (!f.exists()) {
				throw new Fault("file " + f.getAbsolutePath() + " does not exist");
			}
		}
		verifyBundles(filesToAnalyze, dependentComponents);
	}

	/**
	 * Two phases run in a fixed order. The bundles to verify are analyzed first, then the shared
	 * lookup maps are built. Every bundle is verified against the same maps, so each bundle sees
	 * the others in the run as available providers.
	 */
	private void verifyBundles(List filesToAnalyze, List dependentComponents) {
		getLogger().log("Analyzing bundles...");
		getLogger().pushIndent();
		// Only the files under verification are analyzed into BundleInfo objects. Dependent
		// components never get a verification pass.
		Set bundleInfoSet = createBundleAnalysisSet(filesToAnalyze);
		getLogger().popIndent();
		
		// Analyzed files are included as dependency sources too, so bundles being verified can
		// satisfy each other's imports and require-bundle entries.
		List dependencySources = new ArrayList();
		dependencySources.addAll(filesToAnalyze);
		dependencySources.addAll(dependentComponents);

		getLogger().log("");
		getLogger().log("");
		getLogger().log("Analyzing bundle dependencies...");
		getLogger().pushIndent();
		// bundleMap maps a ComponentID to the known bundles with that ID, which may be several
		// versions. packageProviderMap, derived from it, maps a package name to the bundles
		// exporting it.
		Map bundleMap = loadBundleMap(dependencySources,false);
		Map packageProviderMap = loadPackageProviderMap(bundleMap);
		getLogger().popIndent();

		// For each bundle in the passed-in list of files to analyze, verify the manifest against the
		// analyzed data and output relevant information
		for (Iterator i = bundleInfoSet.iterator(); i.hasNext(); ) {
			BundleInfo bi = (BundleInfo)i.next();
			verifyBundle(bi, packageProviderMap, bundleMap);
		}
		getLogger().log("");
		getLogger().log("");
		getLogger().log("Done");
	}

	/**
	 * Analyzes the passed-in files into a set of bundle information objects.
	 * 
	 * @param filesToAnalyze components or bundles to analyze.
	 * @return a set of bundle informations, one member per bundle analyzed during the scan.
	 */
	private Set createBundleAnalysisSet(List filesToAnalyze) {
		// All files are queued on one iterator first, so a single analyzer pass walks every JAR
		// and bundle directory.
		BundleIterator iter = new BundleIterator();
		for (Iterator i = filesToAnalyze.iterator(); i.hasNext(); ) {
			File bundleFile = (File)i.next();
			iter.addBundleOrDirectory(bundleFile);
		}
		// A TreeSet keeps BundleInfo objects sorted, which fixes the order in which bundles are
		// verified and reported. Entries that compare equal collapse into one.
		final Set bundleInfoSet = new TreeSet();
		final Map fastLookupMap = new HashMap();
		// bundleEnd is overridden to capture each finished BundleInfo. super.bundleEnd runs first
		// so getCurrentBundleInfo reflects the bundle just completed.
		BundleAnalyzer bundleAnalyzer = new BundleAnalyzer(getLogger()) {
			@Override
            public void bundleEnd(String bundlePath) {
				super.bundleEnd(bundlePath);
				
				BundleInfo bi = getCurrentBundleInfo();
				// Entries without a manifest are dropped. Every later step dereferences
				// getManifest() without a null check, so this filter is what keeps those steps
				// from failing.
				if (bi.getManifest() == null) return;
				bundleInfoSet.add(bi);
				
				// Bundles are grouped by ComponentID, in discovery order. This lets the fragment
				// pass find every version of a host in one lookup.
				Set lookupSet = (Set)fastLookupMap.get(bi.getManifest().getComponentID());
				if (lookupSet == null) {
					lookupSet = new LinkedHashSet();
					fastLookupMap.put(bi.getManifest().getComponentID(), lookupSet);
				}
				lookupSet.add(bi);
			}
		};
		bundleAnalyzer.process(iter);
		
		// Map fragments to their host bundles
		for (Iterator i = bundleInfoSet.iterator(); i.hasNext(); ) {
			BundleInfo fragmentInfo = (BundleInfo)i.next();
			BundleDependency fragmentHost = fragmentInfo.getManifest().getFragmentHost();
			if (fragmentHost != null) {
				Set hostBundles = (Set)fastLookupMap.get(fragmentHost.getComponentID());
				if (hostBundles != null) {
					for (Iterator j = hostBundles.iterator(); j.hasNext(); ) {
						BundleInfo hostInfo = (BundleInfo)j.next();
						// A fragment is merged into every analyzed host version its range accepts.
						// For example, a host range [1.0.0,2.0.0) with hosts 1.2.0 and 1.5.0
						// merges into both, and a host 2.0.0 is skipped.
						if (fragmentHost.inRange(hostInfo.getManifest().getVersion())) {
							hostInfo.mergeFragment(fragmentInfo);
						}
					}
				}
			}
		}
		return bundleInfoSet;
	}
	
	/**
	 * Verifies the supplied bundle against known dependencies, and outputs relevant informational log messages.
	 * 
	 * @param bundleInfo bundle to verify.
	 * @param packageProviderMap Map(String packageName, Set(Bundle) exportingBundles) mapping package implementations
	 * to known exports.
	 * @param bundleMap Map(ComponentID bundleID, Set(Bundle) knownBundles) mapping bundle IDs to known bundles
	 */
	private void verifyBundle(
		BundleInfo bundleInfo 
		,Map packageProviderMap
		,Map bundleMap
	) {
		getLogger().log("");
		getLogger().log("");
		getLogger().log("Verifying " + bundleInfo.getName() + " bundle manifest against analyzed data...");
		getLogger().pushIndent();
		// Soft dependencies are reported before every other check, so they lead each bundle's
		// section of output.
		if (checkSoftDependencies) {
			outputSoftDependencies(bundleInfo.getSoftDependencies());
		}
		// Best practices run for every bundle, including fragments and bundles without class
		// files, before the class-based checks below.
		verifyBestPractices(bundleInfo,packageProviderMap,bundleMap);
		// Fragments skip the class-based checks because their contents were already merged into
		// their hosts. Without that skip, the same classes would be reported twice. An empty
		// bundle is skipped because there are no classes to derive dependencies from.
		if (bundleInfo.getEntryCount() == 0) {
			getLogger().log(LogWrapper.WARNING,"bundle has no class files.  Dependency analysis cannot be performed.");
		} else if (bundleInfo.getManifest().getFragmentHost() != null) {
			getLogger().log(LogWrapper.INFO,"bundle is a fragment.  Dependency analysis is incorporated into analysis of host bundle " + bundleInfo.getManifest().getFragmentHost());
		} else {
			compareExports(bundleInfo);
			checkSplitPackages(bundleInfo.getManifest(),packageProviderMap);
			compareBundleClasspath(bundleInfo);
			verifyDependencies(bundleInfo,packageProviderMap,bundleMap);
		}
		// Cycle detection follows only manifest require-bundle entries. It therefore runs even for
		// fragments and for bundles without classes.
		findCycles(bundleInfo,bundleMap);
		getLogger().popIndent();
	}
	
	private void verifyBestPractices(
		BundleInfo bundleInfo 
		,Map packageProviderMap
		,Map bundleMap
	) {
		// Only TIBCO bundles are checked
		Bundle manifest = bundleInfo.getManifest();
		// Bundles whose ID does not begin with "com.tibco" get none of the checks below.
		if (!manifest.getComponentID().toString().startsWith("com.tibco")) return;
		
		// Name, vendor, version and project checks
		checkName(manifest.getName());
		checkVendor(manifest);
		checkVersion(manifest.getVersion());
		checkProjectResources(bundleInfo);
		checkBuildProperties(bundleInfo);

		// Fragment best practices
		if (manifest.getFragmentHost() != null) {
			Set hostBundles = (Set)bundleMap.get(manifest.getFragmentHost().getComponentID());
			if (hostBundles != null) {
				boolean foundMatch = false;
				boolean first = true;
				StringBuffer sb = new StringBuffer();
				for (Iterator i = hostBundles.iterator(); i.hasNext(); ) {
					Bundle b = (Bundle)i.next();
					if (manifest.getFragmentHost().inRange(b.getVersion())) {
						foundMatch = true;
					} else {
						// Only non-matching host versions are collected, comma-separated, for the
						// warning. For example, with hosts 1.0.0 and 3.0.0 and a range
						// [2.0.0,3.0.0), the list reads "1.0.0, 3.0.0".
						if (first) { first = false; } else { sb.append(", "); }
						sb.append(b.getVersion());
					}
				}
				if (!foundMatch) {
					getLogger().log(LogWrapper.WARNING,"bundle is a fragment of host \"" + manifest.getFragmentHost() + ", which doesn't match available host bundle version(s) " + sb);
				}
			} else {
				getLogger().log(LogWrapper.WARNING,"bundle is a fragment of host \"" + manifest.getFragmentHost() + "\" but that host cannot be found in the supplied list of files and/or directories being analyzed");
			}
		}
		
		// Dependency best practices
		if ((manifest.getDependencies().size() > 0) && (!eclipseBestPractices)) {
			getLogger().log(LogWrapper.WARNING,"bundle contains \"require-bundle\" dependencies, which violates best practices.");
		}
		for (Iterator i = manifest.getDependencies().iterator(); i.hasNext(); ) {
			OwnedData o = (OwnedData)i.next();
			BundleDependency d = (BundleDependency)o.getData();

			// The visibility string is compared directly, so this call expects getVisibility()
			// never to return null.
			if (d.getVisibility().equals("reexport")) {
				getLogger().log(LogWrapper.WARNING,"dependency " + o.toString(manifest) + " contains visibility:=reexport, which violates best practices");
			}
			// A 0.0.0 lower bound with no upper bound means the range was left empty. The warning
			// is given and the range-shape check is skipped, so an empty range yields only one
			// warning.
			if (d.getRangeLow().equals(ZERO_VERSION) && (d.getRangeHigh() == null)) {
				getLogger().log(LogWrapper.WARNING,"dependency " + o.toString(manifest) + " has an empty version range, which violates best practices");
				continue;
			}
			// No warning is given only when the low bound is nonzero and either the dependency is
			// not a com.tibco one or its range is exactly [n.x.y,n+1.0.0). For example, a
			// com.tibco range [2.3.0,3.0.0) passes, while [2.3.0,4.0.0), [2.3.0,3.0.0] and
			// [0.0.0,1.0.0) all warn. A non-TIBCO [1.0.0,5.0.0] passes.
			if (!(
					!d.getRangeLow().equals(ZERO_VERSION)
					&&
					(
						!d.getComponentID().toString().startsWith("com.tibco")
						||
						(
							(d.getRangeHigh() != null)
							&&
							(d.getRangeHigh().equals(new VersionNumber(d.getRangeLow().getMajor() + 1,0,0,null)))
							&&
							(d.isLowInclusive())
							&&
							(!d.isHighInclusive())
						)
					)
				 )
			) {
				getLogger().log(LogWrapper.WARNING,"dependency " + o.toString(manifest) + " violates best practices \"[n.x.y,n+1,0,0)\"");
			}
		}

		// Imported package best practices
		for (Iterator i = manifest.getImportedPackages().iterator(); i.hasNext(); ) {
			OwnedData o = (OwnedData)i.next();
			ImportedPackage ip = (ImportedPackage)o.getData();
			
			// We want to output JRE warnings no matter whether or not the
			// version is out of range
			boolean vendorJRE = false;
			// The vendor-JRE check only matches IDs that extend the JRE component ID with a
			// further dot segment. It runs before the empty-range check so it fires whatever the
			// range is.
			Set exportingBundles = (Set)packageProviderMap.get(ip.getName());
			if (exportingBundles != null) {
				for (Iterator j = exportingBundles.iterator(); j.hasNext(); ) {
					Bundle exportingBundle = (Bundle)j.next();
					if (exportingBundle.getComponentID().toString().startsWith(JRE_COMPONENT_ID_PREFIX)) {
						vendorJRE = true;
						break;
					}
				}
			}
			if (vendorJRE) {
				getLogger().log(LogWrapper.WARNING,"imported package " + o.toString(manifest) + " is provided by a vendor-specific JRE, and may not be portable across JRE implementations");
			}
			
			// An empty import-package range is erroneous only if the package isn't a JRE
			// package; TIBCO packages must otherwise fit [n.x.y,n+1,0,0)
			if (ip.getRangeLow().equals(ZERO_VERSION) && (ip.getRangeHigh() == null)) {
				// This check uses the bare JRE_COMPONENT_ID prefix, so the base JRE bundle and its
				// sub-IDs both exempt a package from the empty-range warning. When no known bundle
				// exports the package, the import counts as non-JRE.
				boolean notJRE = true;
				if (exportingBundles != null) {
					for (Iterator j = exportingBundles.iterator(); j.hasNext(); ) {
						Bundle exportingBundle = (Bundle)j.next();
						if (exportingBundle.getComponentID().toString().startsWith(JRE_COMPONENT_ID)) {
							notJRE = false;
							break;
						}
					}
				}
				if (notJRE) {
					getLogger().log(LogWrapper.WARNING,"imported package " + o.toString(manifest) + " has an empty version range, which violates best practices");
				}
				continue;
			}
			// Unlike require-bundle entries, a zero lower bound is accepted here. For example, a
			// com.tibco import [0.0.0,1.0.0) passes, [1.0.0,2.0.0] warns, and any range on a
			// package outside com.tibco passes.
			if (!(
				(!ip.getName().startsWith("com.tibco"))
				||
				(
					(ip.getRangeHigh() != null) &&
					(ip.getRangeHigh().equals(new VersionNumber(ip.getRangeLow().getMajor() + 1,0,0,null)))
					&&
					(ip.isLowInclusive())
					&&
					(!ip.isHighInclusive())
				)
			)) {
				getLogger().log(LogWrapper.WARNING,"imported package version range " + o.toString(manifest) + " violates best practices \"[n.x.y,n+1,0,0)\"");
			}
		}
	}

	/**
	 * Each project resource missing from the build includes is listed under one header, printed
	 * once. The block is closed and logged as a warning only when something was listed.
	 */
	private void checkProjectResources(BundleInfo bundleInfo) {
		boolean headerOutput = false;
		headerOutput = false;
		for (Iterator i = bundleInfo.getProjectResources().iterator(); i.hasNext(); ) {
			String projectResource = (String)i.next();
			// Matching is exact string membership in getIncludes(), so a resource is flagged
			// unless that exact string appears in the build includes.
			if (!bundleInfo.getIncludes().contains(projectResource)) {
				if (!headerOutput) {
					headerOutput = true;
					getLogger().add("the following project resources are not in this project's build properties file, and probably should be:");
					getLogger().pushIndent();
				}
				getLogger().add(projectResource);
			}
		}
		if (headerOutput) {
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
		}
	}
	
	private void checkBuildProperties(BundleInfo bundleInfo) {
		// Bundles without build properties skip this check entirely. The only rule is that the
		// qualifier property must be present and equal "context".
		if (bundleInfo.getBuildProperties() == null) return;
		String qualifierValue = bundleInfo.getBuildProperties().getProperty("qualifier");
		if (qualifierValue == null) {
			getLogger().log(LogWrapper.WARNING,"this project's build properties file is missing a \"qualifier=context\" property");
		} else if (!qualifierValue.equals("context")) {
			getLogger().log(LogWrapper.WARNING,"this project's build properties file has a \"qualifier\" property with value \"" + qualifierValue + " that violates best practices");
		}
	}
	
	/**
	 * Examines the Export-Package headers in the target bundle, and compares them to the set of exports
	 * analyzed in the bundle. Outputs relevant informational log messages.
	 * @param owner the bundle info for which to compare exports
	 */
	private void compareExports(final BundleInfo owner) {
		// hasUses suppresses the closing note about missing "uses" clauses. It becomes true when
		// the export list is empty or when any export has at least one "uses" member.
		boolean hasUses = false;
		boolean headerOutput = false;
		if (owner.getManifest().getExportedPackages().size() == 0) {
			getLogger().log(LogWrapper.WARNING,"the bundle's package export list is empty");
			hasUses = true;
		}
		// Iterating a sorted copy gives a stable report order, using OwnedData's natural ordering.
		Set sortedExports = new TreeSet(owner.getManifest().getExportedPackages());
		for (Iterator i = sortedExports.iterator(); i.hasNext(); ) {
			// packageHeaderOutput lets the first problem for a package print the full package
			// description. Further problems for the same package print as tab-indented short lines
			// beneath it.
			boolean packageHeaderOutput = false;
			OwnedData od = (OwnedData)i.next();
			ExportedPackage p = (ExportedPackage)od.getData();
			// The expected export version is the providing bundle's version without its qualifier.
			// For example, a bundle at 1.2.3.v2020 expects exports at 1.2.3.
			VersionNumber bundleVersionSansQualifier = new VersionNumber(
				od.getProvider().getVersion().getMajor()
				,od.getProvider().getVersion().getMinor()
				,od.getProvider().getVersion().getServicePack()
				,null
			);
	
			// Exports named from "META-INF" are service entries and must carry the zero version.
			// They are also excluded from the version rules below.
			if (isMetaInfServiceExport(p)) {
				if (!(p.getVersion().equals(ZERO_VERSION))) {
					if (!headerOutput) { getLogger().add("bundle has the following exported package best practice violations:"); getLogger().pushIndent(); headerOutput = true; };
					if (!packageHeaderOutput) {
						getLogger().add(od.toString(owner.getManifest()) + " is a service package export should not have a version");
						packageHeaderOutput = true;
					}
					else getLogger().add("	package is a service package export should not have a version");
				}
			}

			// The analyzed export set holds OwnedData objects keyed by provider and package name.
			// The manifest entry is rebuilt in that form so that contains can find a match.
			if (!owner.getExports().contains(new OwnedData(od.getProvider(), ((ExportedPackage)od.getData()).getName()))) {
				if (!headerOutput) { getLogger().add("bundle has the following exported package best practice violations:"); getLogger().pushIndent(); headerOutput = true; };
				if (!packageHeaderOutput) {
					getLogger().add(od.toString(owner.getManifest()) + " is undefined in the bundle's class files");
					packageHeaderOutput = true;
				} else getLogger().add("	package is undefined in the bundle's class files");
			}
	
			// For example, with a bundle at 1.2.3, an unversioned export reports "missing version,
			// should be 1.2.3" and an export at 1.0.0 reports "needs package version 1.2.3". Any
			// other export passes.
			if (!isMetaInfServiceExport(p) && p.getVersion().equals(ZERO_VERSION)) {
				if (!headerOutput) { getLogger().add("bundle has the following exported package best practice violations:"); getLogger().pushIndent(); headerOutput = true; };
				if (!packageHeaderOutput) {
					getLogger().add(od.toString(owner.getManifest()) + " has missing version, should be " + bundleVersionSansQualifier);
					packageHeaderOutput = true;
				} else getLogger().add("	missing package version should be " + bundleVersionSansQualifier);
			} else if (!isMetaInfServiceExport(p) && !p.getVersion().equals(bundleVersionSansQualifier)) {
				if (!headerOutput) { getLogger().add("bundle has the following exported package best practice violations:"); getLogger().pushIndent(); headerOutput = true; };
				if (!packageHeaderOutput) {
					getLogger().add(od.toString(owner.getManifest()) + " needs package version " + bundleVersionSansQualifier + " unless it is an interface specification version");
					packageHeaderOutput = true;
				} else getLogger().add("	expected package version " + bundleVersionSansQualifier + " unless it is an interface specification version");
			}
	
			List uses = p.getUsesPackages();
			for (Iterator j = uses.iterator(); j.hasNext(); ) {
				String pkg = (String)j.next();
				hasUses = true;
				try {
					// ComponentID construction is used only to validate the syntax of each "uses"
					// member. The object is discarded, and an IllegalArgumentException marks the
					// member as invalid.
					new ComponentID(pkg);
				} catch (IllegalArgumentException e) {
					if (!headerOutput) { getLogger().add("bundle has the following exported package best practice violations:"); getLogger().pushIndent(); headerOutput = true; };
					if (!packageHeaderOutput) {
						getLogger().add(od.toString(owner.getManifest()) + " contains invalid \"uses\" clause member \"" + pkg + '\"');
						packageHeaderOutput = true;
					} else getLogger().add("	package contains invalid \"uses\" clause member \"" + pkg + '\"');
				}
			}
			// This loop scans the manifest's own import list by package name to find a matching
			// entry.
			boolean found = false;
			for (Iterator j = owner.getManifest().getImportedPackages().iterator(); j.hasNext(); ) {
				OwnedData ip = (OwnedData)j.next();
				if (((ImportedPackage)ip.getData()).getName().equals(p.getName())) {
					found = true;
					break;
				}
			}
			if (!found) {
				if (!eclipseBestPractices) {
					if (!headerOutput) { getLogger().add("bundle has the following exported package best practice violations:"); getLogger().pushIndent(); headerOutput = true; };
					if (!packageHeaderOutput) {
						getLogger().add(od.toString(owner.getManifest()) + " must also be on the bundle's import-package list");
						packageHeaderOutput = true;
					} else getLogger().add("	package must also be on the bundle's import-package list");
				}
			}
			if (packageHeaderOutput) packageHeaderOutput = false;
		}
		// The note goes in the same violations block as the per-package findings. This may open
		// that block here if no package produced one.
		if (!hasUses) {
			if (!eclipseBestPractices) {
				if (!headerOutput) { getLogger().add("bundle has the following exported package best practice violations:"); getLogger().pushIndent(); headerOutput = true; };
				getLogger().add("bundle's package exports appear to be missing \"uses\" clauses.  While this is not strictly speaking");
				getLogger().add("a violation, make sure you have run the BND or Eclipse \"uses\" clause generator over the bundles.");
			}
		}
		if (headerOutput) {
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
		}
	}

	/**
	 * Matching is by name prefix alone, so any package name beginning with "META-INF" counts as a
	 * service export.
	 */
	private static boolean isMetaInfServiceExport(ExportedPackage p) {
		return p.getName().startsWith("META-INF");
	}
	
	/**
	 * Checks whether the given bundle exports any packages that are also exported by
	 * known bundles.
	 * 
	 * @param bundle bundle whose exports are being checked
	 * @param packageProviderMap Map(String packageName, Set(Bundle) exportingBundles) mapping package implementations
	 * to known exports.
	 */
	public void checkSplitPackages(Bundle bundle, Map<String, Set<Bundle>> packageProviderMap) {
		boolean headerOutput = false;
		for (Iterator i = bundle.getExportedPackages().iterator(); i.hasNext(); ) {
			OwnedData exportedPkg = (OwnedData)i.next();
			if (isMetaInfServiceExport((ExportedPackage)exportedPkg.getData())) continue;
			
			Set exportingBundles = (Set)packageProviderMap.get(((ExportedPackage)exportedPkg.getData()).getName());
			// A package with no more than one known exporter cannot be split, and names in
			// SPLIT_PACKAGES_OK are never reported.
			if ((exportingBundles == null) || (exportingBundles.size() <= 1)) continue;
			if (SPLIT_PACKAGES_OK.contains(((ExportedPackage)exportedPkg.getData()).getName())) continue;
			
			// Other exporters are collected by ComponentID into a set. Several versions of one
			// other bundle therefore appear once, and other versions of this same bundle are
			// ignored.
			Set warnBundles = new HashSet();
			for (Iterator j = exportingBundles.iterator(); j.hasNext(); ) {
				Bundle b = (Bundle)j.next();
				if (b.getComponentID().equals(bundle.getComponentID())) {
					continue;
				}
				warnBundles.add(b.getComponentID());
			}
			// If every exporter shares this bundle's ID, such as several versions of the bundle
			// itself, nothing is reported.
			if (warnBundles.size() == 0) continue;
			if (!headerOutput) {
				getLogger().add("the following packages exported by this bundle are also exported by other bundles:");
				getLogger().pushIndent();
				headerOutput = true;
			}
			if (warnBundles.size() == 1) {
				getLogger().add("package " + exportedPkg.toString(bundle) + ", also exported by " + warnBundles.iterator().next());
			} else if (warnBundles.size() > 1) {
				getLogger().add("package " + exportedPkg.toString(bundle) + ", also exported by: ");
				getLogger().pushIndent();
				for (Iterator j = warnBundles.iterator(); j.hasNext(); ) {
					ComponentID id = (ComponentID)j.next();
					getLogger().add(id.toString());
				}
				getLogger().popIndent();
			}
		}
		if (headerOutput) {
			getLogger().popIndent();
			// Split packages are reported at INFO, unlike the other checks here, which log at
			// WARNING.
			getLogger().log(LogWrapper.INFO);
		}
	}
	
	/**
	 * Compares the class path header in the supplied bundle with
	 * the bundle as analyzed.  Warnings are output for any jars that are listed in the bundle
	 * classpath header but that are not present in the bundle.
	 * 
	 * @param bundleInfo bundle whose class path is being checked
	 */
	public void compareBundleClasspath(BundleInfo bundleInfo) {
		boolean headerOutput = false;
		for (Iterator i = bundleInfo.getManifest().getClassPath().iterator(); i.hasNext(); ) {
			OwnedData s = (OwnedData)i.next();
			// Each Bundle-ClassPath entry must be found in the analyzed nested JAR paths. A miss
			// is only a warning, because a fragment could supply the entry.
			if (!bundleInfo.getNestedJarPaths().contains(s)) {
				if (!headerOutput) {
					getLogger().add("bundle specifies the following class path elements that aren't present in the bundle.");
					getLogger().add("        They could be present in fragments that bind to this bundle.");
					getLogger().pushIndent();
					headerOutput = true;
				}
				getLogger().add(s.toString(bundleInfo.getManifest()));
			}
		}
		if (headerOutput) {
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
		}
		headerOutput = false;
	}

	/**
	 * Compares a bundle's dependencies to the set of packages its classes were analyzed to require.
	 * 
	 * @param bundleInfo target bundle for which verification warnings are being generated
	 * @param packageProviderMap Map(String packageName, Set(Bundle) exportingBundles) mapping package implementations
	 * to known exports.
	 * @param bundleMap Map(ComponentID bundleID, Set(Bundle) knownBundles) mapping bundle IDs to known bundles
	 */
	private void verifyDependencies(
		BundleInfo bundleInfo
		,Map packageProviderMap
		,Map bundleMap
	) {
		// Verify that all dependencies are present in the supplied dependency set, output ones that aren't
		boolean headerOutput = false;
		// This first pass lists require-bundle IDs with no bundle in the map at all. Version
		// mismatches are handled separately in a later pass.
		for (Iterator i = bundleInfo.getManifest().getDependencies().iterator(); i.hasNext(); ) {
			OwnedData manifestDep = (OwnedData)i.next();
			if (bundleMap.get(((BundleDependency)manifestDep.getData()).getComponentID()) == null) {
				if (!headerOutput) {
					getLogger().add("the following bundle dependencies cannot be found in the provided dependency set.  Any packages provided");
					getLogger().add("         by these missing dependencies will be noted below.");
					getLogger().pushIndent();
					headerOutput = true;
				}
				getLogger().add(manifestDep.toString(bundleInfo.getManifest()));
			}
		}
		if (headerOutput) {
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
			headerOutput = false;
		}
		// An import is reported here only when no bundle in the map exports the package. Version
		// mismatches are handled in a later pass.
		for (Iterator i = bundleInfo.getManifest().getImportedPackages().iterator(); i.hasNext(); ) {
			OwnedData ip = (OwnedData)i.next();
			Set exportingBundles = (Set)packageProviderMap.get(((ImportedPackage)ip.getData()).getName());
			if ((exportingBundles == null) || (exportingBundles.size() == 0)) {
				if (!headerOutput) {
					getLogger().add("the following package import dependencies cannot be found in the provided dependency set.  Any packages provided");
					getLogger().add("         by these missing dependencies will be noted below.");
					getLogger().pushIndent();
					headerOutput = true;
				}
				getLogger().add(ip.toString(bundleInfo.getManifest()));
			}
		}
		if (headerOutput) {
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
			headerOutput = false;
		}

		// List dependencies that might not be needed; we track down the packages that the analysis claimed to
		// need and note each one's supplying bundles.  Later, we check to see if we 
		// have any bundle dependencies that weren't provided by a package that we
		// actually need
		Map missingPkgs = new TreeMap(); // Map(OwnedData pkgName, Set(Bundle) candidate)
		// Holds every exporter of each required package that the manifest already covers. The
		// unneeded-dependency pass later reads it, so it must be filled before that pass.
		Set allPossibleRequiredBundles = new HashSet();
		// Check each required package against the dependency set and the bundle's declared dependencies
		for (Iterator i = bundleInfo.getRequiredPkgs().iterator(); i.hasNext(); ) {
			OwnedData requiredPkg = (OwnedData)i.next();
			// Required packages come from class analysis, and their data is the package name used
			// as the map key.
			Set exportingBundles = (Set)packageProviderMap.get(requiredPkg.getData());
			if ((exportingBundles == null) || (exportingBundles.size() == 0)) {
				if (!headerOutput) {
					getLogger().add("bundle depends on the following packages, and no bundle in the dependency set exports them");
					getLogger().pushIndent();
					headerOutput = true;
				}
				// The flag passed on tells outputPackageInfo whether class analysis also recorded
				// this package as required from the JRE.
				outputPackageInfo(requiredPkg,bundleInfo.getManifest(),bundleInfo.getRequiredJREPkgs().contains(requiredPkg));
			} else {
				boolean foundMatch = false;
				// A package counts as covered if any of its exporters has the same ID as one of
				// the require-bundle entries. The labeled break ends both loops at the first such
				// match.
				loop1: for (Iterator j = exportingBundles.iterator(); j.hasNext(); ) {
					Bundle exportingBundle = (Bundle)j.next();
					for (Iterator k = bundleInfo.getManifest().getDependencies().iterator(); k.hasNext(); ) {
						OwnedData manifestDep = (OwnedData)k.next();
						if (((BundleDependency)manifestDep.getData()).getComponentID().equals(exportingBundle.getComponentID())) {
							foundMatch = true;
							break loop1;
						}
					}
				}
				// If no require-bundle entry covers the package, a direct Import-Package entry
				// with the same name also counts.
				if (!foundMatch) {
					// Look for an imported package declaration that provides this package.  If one can be found,
					// assume its okay for this verification.
					for (Iterator j = bundleInfo.getManifest().getImportedPackages().iterator(); j.hasNext(); ) {
						OwnedData ip = (OwnedData)j.next();
						if (requiredPkg.getData().equals(((ImportedPackage)ip.getData()).getName())) {
							foundMatch = true;
							break;
						}
					}
				}
				// Uncovered packages collect all their possible exporters for the suggestion list.
				// Covered packages instead mark all their exporters as needed, so that no bundle
				// able to supply them is later flagged as unneeded.
				if (!foundMatch) {
					Set missingBundles = (Set)missingPkgs.get(requiredPkg);
					if (missingBundles == null) {
						missingBundles = new LinkedHashSet();
						missingPkgs.put(requiredPkg,missingBundles);
					}
					missingBundles.addAll(exportingBundles);
				} else {
					allPossibleRequiredBundles.addAll(exportingBundles);
				}
			}
		}
		if (headerOutput) {
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
			headerOutput = false;
		}
		// missingPkgs is a TreeMap, so suggestions print in package order. Each package's
		// providers print in the order they were found.
		if (missingPkgs.size() > 0) {
			getLogger().add("the following packages appear from class analysis to be required, but this bundle does not import them.");
			getLogger().add("         You should add them, perhaps as optional dependencies.");
			getLogger().pushIndent();
			for (Iterator i = missingPkgs.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry ent = (Map.Entry)i.next();
				// One provider prints inline after the package. Several providers print on
				// indented lines below it.
				if (((Set)ent.getValue()).size() == 1) {
					getLogger().add(((OwnedData)ent.getKey()).toString() + ", provided by " + ((Set)ent.getValue()).iterator().next());
				} else {
					getLogger().add(((OwnedData)ent.getKey()).toString() + ", provided by:");
					getLogger().pushIndent();
					for (Iterator j = ((Set)ent.getValue()).iterator(); j.hasNext(); ) {
						Bundle b = (Bundle)j.next();
						getLogger().add(b);
					}
					getLogger().popIndent();
				}
			}
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
		}

		// Check that bundle dependencies match the versions of the available bundles
		for (Iterator i = bundleInfo.getManifest().getDependencies().iterator(); i.hasNext(); ) {
			// For each require-bundle entry, bundles with the same ID whose version falls outside
			// the range are gathered as candidates. The entry is reported only if no version is in
			// range.
			OwnedData manifestDep = (OwnedData)i.next();
			boolean foundMatch = false;
			Set candidates = new LinkedHashSet(); // Set(Bundle)
			Set analyzedDependentBundles = (Set)bundleMap.get(((BundleDependency)manifestDep.getData()).getComponentID());
			// Unknown IDs were already reported in the first pass, so they are skipped here.
			if ((analyzedDependentBundles == null) || (analyzedDependentBundles.size() == 0)) continue;
			for (Iterator j = analyzedDependentBundles.iterator(); j.hasNext(); ) {
				Bundle analyzedDependentBundle = (Bundle)j.next();
				// Each bundle's ID is compared again, so only same-ID bundles are range-tested or
				// become candidates.
				if (!((BundleDependency)manifestDep.getData()).getComponentID().equals(analyzedDependentBundle.getComponentID())) {
					continue;
				}
				if (((BundleDependency)manifestDep.getData()).inRange(analyzedDependentBundle.getVersion())) {
					foundMatch = true;
					break;
				}
				candidates.add(analyzedDependentBundle);
			}
			// For example, a range [2.0.0,3.0.0) with known versions 1.5.0 and 3.1.0 reports both.
			// If 2.4.0 were also known, the range would match it and nothing would be reported.
			if (!foundMatch && (candidates.size() > 0)) {
				if (!headerOutput) {
					getLogger().add("the following manifest dependencies had no exact match in the set of analyzed dependencies:");
					getLogger().pushIndent();
					headerOutput = true;
				}
				if (candidates.size() == 1) {
					getLogger().add(manifestDep.toString(bundleInfo.getManifest()) + " found, but version mismatch with available " + ((Bundle)candidates.iterator().next()).getVersion());
				} else {
					getLogger().add(manifestDep.toString(bundleInfo.getManifest()) + " found, but version mismatch with available: ");
					getLogger().pushIndent();
					for (Iterator j = candidates.iterator(); j.hasNext(); ) {
						Bundle candidate = (Bundle)j.next();
						getLogger().add(candidate.getVersion());
					}
					getLogger().popIndent();
				}
			}
		}
		if (headerOutput) {
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
			headerOutput = false;
		}

		// Check that package imports match the versions of the exported packages
		for (Iterator i = bundleInfo.getManifest().getImportedPackages().iterator(); i.hasNext(); ) {
			// For each import, every exporter's version of that package is range-tested.
			// Mismatched exporters are described as strings for the report.
			OwnedData ip = (OwnedData)i.next();
			boolean foundMatch = false;
			Set candidates = new LinkedHashSet(); // Set(String)
			Set exportingBundles = (Set)packageProviderMap.get(((ImportedPackage)ip.getData()).getName());
			if ((exportingBundles == null) || (exportingBundles.size() == 0)) continue;
			// An exporter whose getExportedPackage returns null for this name is skipped, and
			// contributes neither a match nor a candidate.
			for (Iterator j = exportingBundles.iterator(); j.hasNext(); ) {
				Bundle exportingBundle = (Bundle)j.next();
				OwnedData ep = exportingBundle.getExportedPackage(((ImportedPackage)ip.getData()).getName());
				if (ep != null) {
					if (((ImportedPackage)ip.getData()).inRange(((ExportedPackage)ep.getData()).getVersion())) {
						foundMatch = true;
						// continue rather than break lets scanning proceed. Candidates gathered
						// after a match are never printed, because a match suppresses the report.
						continue;
					}
					candidates.add(exportingBundle.toString() + " exporting package version " + ((ExportedPackage)ep.getData()).getVersion());
				}
			}
			if (!foundMatch && (candidates.size() > 0)) {
				if (!headerOutput) {
					getLogger().add("the following package imports had no exact match in the set of analyzed dependencies:");
					getLogger().pushIndent();
					headerOutput = true;
				}
				if (candidates.size() == 1) {
					getLogger().add(ip.toString(bundleInfo.getManifest()) + " found, but version mismatch with package exported by " + candidates.iterator().next());
				} else {
					getLogger().add(ip.toString(bundleInfo.getManifest()) + " found, but version mismatch with package exported by: ");
					getLogger().pushIndent();
					for (Iterator j = candidates.iterator(); j.hasNext(); ) {
						String candidate = (String)j.next();
						getLogger().add(candidate);
					}
					getLogger().popIndent();
				}
			}
		}
		if (headerOutput) {
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
			headerOutput = false;
		}

		// Verify that the bundle has the proper dependencies on other bundles, output ones that aren't needed
		for (Iterator i = bundleInfo.getManifest().getDependencies().iterator(); i.hasNext(); ) {
			// A require-bundle entry is flagged when no covered required package lists its ID
			// among the exporters in allPossibleRequiredBundles.
			OwnedData manifestDep = (OwnedData)i.next();
			// IDs with no known bundle were already reported as missing in the first pass, so they
			// are not reported again as unneeded.
			if (bundleMap.get(((BundleDependency)manifestDep.getData()).getComponentID()) == null) continue;
			boolean foundMatch = false;
			for (Iterator j = allPossibleRequiredBundles.iterator(); j.hasNext(); ) {
				Bundle b = (Bundle)j.next();
				if (((BundleDependency)manifestDep.getData()).getComponentID().equals(b.getComponentID())) {
					foundMatch = true;
					break;
				}
			}
			if (!foundMatch) {
				if (!headerOutput) {
					getLogger().add("the following require-bundle and/or import-package dependencies appear from class analysis not to be required.");
					getLogger().add("         they could be present to satisfy soft dependencies for service provider interfaces or Class.forName-style,");
					getLogger().add("         loading or they could be present to satisfy references to static primitive-type constants that the compiler");
					getLogger().add("         has optimized away, or they could be present to satisfy dependencies on superclass or implemented");
					getLogger().add("         interface parents declared in other bundles.");
					getLogger().pushIndent();
					headerOutput = true;
				}
				getLogger().add("bundle dependency " + manifestDep.toString(bundleInfo.getManifest()));
			}
		}
		// Imported packages that are neither required by the classes nor exported by the bundle itself
		for (Iterator i = bundleInfo.getManifest().getImportedPackages().iterator(); i.hasNext(); ) {
			// An import is flagged only when no class needs the package and the bundle does not
			// export it. Self-exported packages are expected to be imported too, so they are never
			// flagged here.
			OwnedData ip = (OwnedData)i.next();
			boolean foundMatch = false;
			for (Iterator j = bundleInfo.getRequiredPkgs().iterator(); j.hasNext(); ) {
				OwnedData requiredPackage = (OwnedData)j.next();
				if (requiredPackage.getData().equals(((ImportedPackage)ip.getData()).getName())) {
					foundMatch = true;
					break;
				}
			}
			// This fallback applies only when class analysis found no use of the package.
			if (!foundMatch) {
				foundMatch = bundleInfo.getManifest().getExportedPackage(((ImportedPackage)ip.getData()).getName()) != null;
			}
			if (!foundMatch) {
				if (!headerOutput) {
					getLogger().add("the following require-bundle and/or import-package dependencies appear from class analysis not to be required.");
					getLogger().add("         they could be present to satisfy soft dependencies for service provider interfaces or Class.forName-style,");
					getLogger().add("         loading or they could be present to satisfy references to static primitive-type constants that the compiler");
					getLogger().add("         has optimized away, or they could be present to satisfy dependencies on superclass or implemented");
					getLogger().add("         interface parents declared in other bundles.");
					getLogger().pushIndent();
					headerOutput = true;
				}
				getLogger().add("imported package " + ip.toString(bundleInfo.getManifest()));
			}
		}
		// headerOutput is shared with the require-bundle pass above, so both kinds of unneeded
		// entries print under a single header and close together here.
		if (headerOutput) {
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
			headerOutput = false;
		}
	}

	/**
	 * The trace starts with this bundle's ID and version. The recursive helper calls pushIndent
	 * with the first cycle it prints, and the popIndent here pairs with that call only when it
	 * reports one.
	 */
	private void findCycles(BundleInfo bundleInfo, Map bundleMap) {
		List traceIDs = new ArrayList();
		List traceVersions = new ArrayList();
		traceIDs.add(bundleInfo.getManifest().getComponentID());
		traceVersions.add(bundleInfo.getManifest().getVersion());
		if (findCycles(traceIDs,traceVersions,bundleInfo.getManifest(),bundleMap,false)) {
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
		}
	}
	
	/**
	 * Recursive cycle detection method.
	 * 
	 * @param traceIDs trace of components IDs take to recursively reach this method.
	 * @param traceVersions trace of components versions taken to recursively reach this method.
	 * @param b bundle to traverse to, searching for cycles.
	 * @param bundleMap Map(ComponentID bundleID, Set(Bundle) knownBundles) mapping bundle IDs to known bundles
	 * @param headerOutput true if a cycle has previously been written to the log.
	 * @return true if a cycle has previously been written to the log, or if one was found via traversal of
	 * this method.
	 */
	private boolean findCycles(List traceIDs, List traceVersions, Bundle b, Map bundleMap, boolean headerOutput) {
		// Each require-bundle entry either closes a cycle, when its ID is already on the trace, or
		// continues the search into every known bundle with that ID.
		for (Iterator j = b.getDependencies().iterator(); j.hasNext(); ) {
			OwnedData o = (OwnedData)j.next();
			BundleDependency dep = (BundleDependency)o.getData();
			// For example, with trace "A 1.0.0 -> B 2.0.0" and B requiring A with low bound 1.0.0,
			// the printed chain is "A 1.0.0 -> B 2.0.0 -> A 1.0.0". The closing entry shows the
			// dependency's lower bound, not a resolved version.
			if (traceIDs.contains(dep.getComponentID())) {
				traceIDs.add(dep.getComponentID());
				traceVersions.add(dep.getRangeLow());
				if (!headerOutput) {
					getLogger().add("the following dependency chain(s) contain cycles");
					getLogger().pushIndent();
					headerOutput = true;
				}
				boolean first = true;
				int i = 0;
				StringBuffer sb = new StringBuffer();
				// Entries are joined as "ID version" pairs separated by " -> ". i indexes
				// traceVersions in step with the ID iterator.
				for (Iterator k = traceIDs.iterator(); k.hasNext(); ) {
					if (first) { first = false; } else { sb.append(" -> "); }
					sb.append(k.next());
					sb.append(' ');
					sb.append(traceVersions.get(i));
					i++;
				}
				getLogger().add(sb.toString());
				// The closing entry is taken off again, so later dependencies see the trace as it was.
				traceIDs.remove(traceIDs.size() - 1);
				traceVersions.remove(traceVersions.size() - 1);
			} else {
				// Dependencies with no known bundle end that branch silently. Cycles are found
				// only through bundles present in the map.
				Set depBundles = (Set)bundleMap.get(dep.getComponentID());
				if (depBundles != null) {
					for (Iterator k = depBundles.iterator(); k.hasNext(); ) {
						Bundle depBundle = (Bundle)k.next();
						// Each branch receives its own copies of the traces, so sibling branches
						// never see one another's path.
						List depTraceIDs = new ArrayList(traceIDs);
						List depTraceVersions = new ArrayList(traceVersions);
						depTraceIDs.add(depBundle.getComponentID());
						depTraceVersions.add(depBundle.getVersion());
						// headerOutput is threaded through every call, so the header and its
						// pushIndent happen once per verified bundle, however many cycles there
						// are.
						headerOutput = findCycles(depTraceIDs,depTraceVersions,depBundle,bundleMap,headerOutput);
					}
				}
			}
		}
		return headerOutput;
	}

	/**
	 * Both flags default to false and are set only by their setters.
	 */
	private boolean checkSoftDependencies;
	private boolean eclipseBestPractices;
	private List filesToAnalyze;
	private List dependentComponents;
	
	/**
	 * The checks treat a 0.0.0 lower bound or version as "none given": an empty range when paired
	 * with a null high bound, and a missing version on an export.
	 */
	private static VersionNumber ZERO_VERSION = new VersionNumber(0,0,0,null);
	/**
	 * The vendor check adds a trailing dot to this ID, while the empty-range check matches the
	 * bare ID as a prefix.
	 */
	private static String JRE_COMPONENT_ID = "com.tibco.tpcl.javax.system.exports";
	private static String JRE_COMPONENT_ID_PREFIX = JRE_COMPONENT_ID + '.';
	
	/**
	 * Package names exempt from split-package reporting. checkSplitPackages reads this set, so
	 * entries must match exported names exactly.
	 */
	private static Set SPLIT_PACKAGES_OK = new HashSet();
	static {
		SPLIT_PACKAGES_OK.add(".");
		SPLIT_PACKAGES_OK.add("model");
		SPLIT_PACKAGES_OK.add("META-INF");
	}
	
	private static final String HELP =
		  "-------------------------------------------------------------------------\n"
		+ "verifyManifest\n"
		+ "\n"
		+ "    Verify one or more bundle manifest files against each other.\n"
		+ "    The command finds all package dependencies in the analyzed JARs and maps them to entries in their\n"
		+ "    manifests.  The resulting dependencies are then compared against each analyzed JAR's manifest.\n"
		+ "\n"
		+ "    Arguments:\n"
		+ "\n"
		+ "        -analyzedFiles <file1>...<fileN> = One or more bundle JARs file or folder bundle root directories whose\n"
		+ "        manifests will be verified.\n"
		+ "\n"
		+ "        -dependentComponents <file1>...<fileN> = One or more bundle JARs file or folder bundle root directories that\n"
		+ "        contribute to available dependencies but whose manifests are not verified.\n"
		+ "\n"
		+ "        -checkSoftDependencies = If present, output additional warnings about soft dependencies.\n"
		+ "\n"
		+ "    Examples:\n"
		+ "\n"
		+ "        verifyManifest -analyzedFiles /foo/bar/componentRootDir /foo/bar/foo.jar -dependentComponents /foo/eclipse/plugins\n"
	;
}
