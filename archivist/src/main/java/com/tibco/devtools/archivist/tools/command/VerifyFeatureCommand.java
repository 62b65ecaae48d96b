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

public class VerifyFeatureCommand extends FeatureCommand {
	
	private static final String HELP =	"-------------------------------------------------------------------------\n" +
										"verifyFeature\n" +
										"\n" +
										"    Verify a set of feature manifest files.  The command makes sure that the feature follows\n" +
										"    best practices for name, license, description, and version, and that its dependencies are\n" +
										"    appropriate for its member bundles.\n" +
										"\n" +
										"    Arguments:\n" +
										"\n" +
										"        -dependencies < file>...<fileN> = One or more bundle or feature JARs, projects, or directories of same\n" +
										"        used to build up feature dependency information\n" +
										"        -analyzedFiles < file>...<fileN> = One or more bundle or feature JARs, projects, or directories of same, used to\n" +
										"\n" +
										"      find features and their member bundles to analyze.\n" +
										"\n" +
										"    Examples:\n" +
										"\n" +
										"        verifyFeature -dependencies foo/feature.jar foo/featureDir\n" +
										"          foo/bundleDir -analyzedFiles featureMember1.jar featureMember2.jar foo/bundlesDir\n";
	
	public VerifyFeatureCommand(LogWrapper logger) {
		super(logger);
	}
	
	public void setDependencies(List<File> dependencies) {
		this.dependencies = dependencies;
	}
	
	public void setAnalyzedFiles(List<File> filesToAnalyze) {
		this.filesToAnalyze = filesToAnalyze;
	}
	
	public void execute() {
		if (isHelping()) {
			getLogger().log(HELP);
			return;
		}
		// Analyzed files are mandatory and must be non-empty. Dependencies are optional, and null
		// is treated as an empty list. Every path is checked for existence before any analysis
		// output is produced.
		if (filesToAnalyze == null || filesToAnalyze.size() == 0) {
			throw new Fault("no files to analyze have been specified");
		}
		if (dependencies == null) {
			dependencies = new ArrayList<File>();
		}
		for (File f : dependencies) {
			if (!f.exists()) {
				throw new Fault("file " + f.getAbsolutePath() + " does not exist");
			}
		}
		for (File f : filesToAnalyze) {
			if (!f.exists()) {
				throw new Fault("file " + f.getAbsolutePath() + " does not exist");
			}
		}
		verifyFeatures(filesToAnalyze, dependencies);
	}
	
	private void verifyFeatures(List<File> filesToAnalyze, List<File> featureDependencies) {
		// First load all information concerning the features who are being verified
		
		getLogger().log("Analyzing features and their members...");
		getLogger().pushIndent();
		
		Map<ComponentID, Set<ReleaseUnitInfo>> analyzedFeatureReg = loadReleaseUnitInfoMap(filesToAnalyze);
		
		Map<ComponentID, Set<BundleInfo>> bundleInfoMap = loadBundleInfoMap(filesToAnalyze);  // For package information that was calculated above
		
		getLogger().popIndent();
		
		// Next load all information concerning the features who are being used for dependency analysis
		
		getLogger().log("");
		getLogger().log("");
		getLogger().log("Analyzing feature dependencies and their members...");
		getLogger().pushIndent();
		
		Map<ComponentID, Set<ReleaseUnit>> releaseUnitMap = loadReleaseUnitMap(featureDependencies);
		// This must run before loadBundleMap and createPackageProviderInfo, which both read
		// releaseUnitMap.
		addReleaseUnitInfoMap(releaseUnitMap, analyzedFeatureReg);
		
		List<File> featureDependencySources = new ArrayList<File>();
		// Analyzed files are included as dependency sources, so packages exported by the features
		// under verification count as providers too.
		featureDependencySources.addAll(filesToAnalyze);
		featureDependencySources.addAll(featureDependencies);
		
		Map<ComponentID, Set<Bundle> > bundleMap = loadBundleMap(featureDependencySources, releaseUnitMap);
		Map<String, ComponentInfo> packageProviderMap = createPackageProviderInfo(featureDependencySources, releaseUnitMap);
		
		getLogger().popIndent();
		
		// Every version found for each analyzed feature ID is verified separately.
		for (Set<ReleaseUnitInfo> rus : analyzedFeatureReg.values()) {
			for (ReleaseUnitInfo ru : rus) {
				verifyFeature(ru, bundleInfoMap, bundleMap, packageProviderMap, releaseUnitMap);
			}
		}
		
		getLogger().log("");
		getLogger().log("");
		getLogger().log("Done");
		
	}
	
	private void verifyFeature(ReleaseUnitInfo ruInfo, Map<ComponentID, Set<BundleInfo>> bundleInfoMap, Map<ComponentID, Set<Bundle>> bundleMap, Map<String, ComponentInfo> packageProviderMap, Map<ComponentID, Set<ReleaseUnit>> releaseUnitMap) {
		ReleaseUnit ru = ruInfo.getReleaseUnit();
		
		getLogger().log("");
		getLogger().log("");
		getLogger().log("Verifying " + ru.getComponentID() + " feature info against analyzed data...");
		
		getLogger().pushIndent();
		
		verifyBestPractices(ruInfo, bundleInfoMap);
		
		// Cycle detection runs even when membership verification fails, because it only uses
		// feature metadata.
		findCycles(ru, releaseUnitMap);
		
		// Don't try to check bundle dependencies if any of the feature members are missing or are an incorrect version
		if (verifyFeatureMembership(ru, bundleInfoMap)) {
			verifyDependencies(ru, bundleInfoMap, bundleMap, packageProviderMap, releaseUnitMap);
		}
		
		getLogger().popIndent();
	}
	
	private void verifyBestPractices(ReleaseUnitInfo ruInfo, Map<ComponentID, Set<BundleInfo>> bundleInfoMap) {
		ReleaseUnit ru = ruInfo.getReleaseUnit();
		
		if (!ru.getComponentID().toString().startsWith("com.tibco")) {
			return;  // Don't analyze non-TIBCO features
		}
		
		// Check for project resources
		for (String projectResource : ruInfo.getProjectResources()) {
			if (!ruInfo.getIncludes().contains(projectResource)) {
				getLogger().log(LogWrapper.WARNING, "project resource \"" + projectResource + "\" is not in this project's build properties file, and probably should be");
			}
		}
		
		// Check feature name
		
		checkName(ru.getName());
		
		// Check feature description for missing and boilerplate or missing values
		
		if (ru.getDescriptionText() == null || ru.getDescriptionText().length() == 0) {
			getLogger().log(LogWrapper.WARNING, "description is missing, which violates best practices");
		} else if (ru.getDescriptionText().equals("[Enter Feature Description here.]")) {
			getLogger().log(LogWrapper.WARNING, "description text is boilerplate, which violates best practices");
		} else if (ru.getDescriptionText().startsWith("%")) {
			getLogger().log(LogWrapper.WARNING, "description text uses localization variable which is missing from localization properties file");
		}
		
		// Check feature description URL for presence and reasonability of value
		
		if (ru.getDescriptionURL() != null) {
			// A description URL is allowed only on product features, meaning those naming a
			// branding plugin. It is then checked for boilerplate and host.
			if (ru.getBrandingPlugin() == null) {
				getLogger().log(LogWrapper.WARNING, "description URL " + ru.getDescriptionURL() + " is present on non-product feature, which violates best practices");
			} else if (ru.getDescriptionURL().equals("http://www.example.com/description")) {
				getLogger().log(LogWrapper.WARNING, "description URL is boilerplate, which violates best practices");
			} else if (!ru.getDescriptionURL().startsWith("http://www.tibco.com") && !ru.getDescriptionURL().startsWith("http://tibco.com")) {
				getLogger().log(LogWrapper.WARNING, "description URL " + ru.getDescriptionURL() + " has a non-standard host name, which violates best practices");
			} else {
				getLogger().log(LogWrapper.INFO, "product feature uses description URL " + ru.getDescriptionURL() + ".  Make sure the URL is valid for external customers.");
			}
		}
		
		// Check feature license text for missing and boilerplate or missing values
		
		if (ru.getLicenseText() == null || ru.getLicenseText().length() == 0) {
			getLogger().log(LogWrapper.WARNING, "license text is missing, which violates best practices");
		} else if (ru.getLicenseText().equals("[Enter License Description here.]")) {
			getLogger().log(LogWrapper.WARNING, "license text is boilerplate, which violates best practices");
		} else if (ru.getLicenseText().startsWith("%")) {
			getLogger().log(LogWrapper.WARNING, "license text uses localization variable which is missing from localization properties file");
		}
		
		// Check feature license URL for presence and reasonability of value
		
		if (ru.getLicenseURL() == null || ru.getLicenseURL().length() == 0) {
			getLogger().log(LogWrapper.WARNING, "license URL is missing, which violates best practices");
		} else if (ru.getLicenseURL().equals("http://www.example.com/license")) {
			getLogger().log(LogWrapper.WARNING, "license URL is boilerplate, which violates best practices");
		} else if (ru.getLicenseURL().startsWith("%")) {
			getLogger().log(LogWrapper.WARNING, "license URL uses localization variable which is missing from feature.properties");
		} else if (!ru.getLicenseURL().startsWith("license.txt")) {
			getLogger().log(LogWrapper.WARNING, "license URL is not \"license.txt\", which violates best practices");
		}
		
		// Check feature copyright text for missing and boilerplate or missing values
		
		if (ru.getCopyrightText() == null || ru.getCopyrightText().length() == 0) {
			getLogger().log(LogWrapper.WARNING, "copyright text is missing, which violates best practices");
		} else if (ru.getCopyrightText().equals("[Enter Copyright Description here.]")) {
			getLogger().log(LogWrapper.WARNING, "copyright text is boilerplate, which violates best practices");
		} else if (ru.getCopyrightText().startsWith("%")) {
			getLogger().log(LogWrapper.WARNING, "copyright text uses localization variable which is missing from localization properties file");
		}
		
		// Check feature copyright URL for presence and reasonability of value
		
		if (ru.getCopyrightURL() != null) {
			getLogger().log(LogWrapper.WARNING, "copyright URL is present (" + ru.getCopyrightURL() + "), which violates best practices");
		}		
		
		// Check update site URLs
		
		if (ru.getUpdateURL() != null) {
			getLogger().log(LogWrapper.WARNING, "update site URL is present (" + ru.getUpdateURL() + "), which violates best practices");
		}
		
		// Only the first discovery URL is shown, followed by an ellipsis.
		if (ru.getDiscoveryURLs().size() > 0) {
			getLogger().log(LogWrapper.WARNING, "one or more discovery URLs are present (" + ru.getDiscoveryURLs().get(0) + "...), which violates best practices");
		}
		
		checkVendor(ru);
		
		checkVersion(ru.getVersion());
		
		// Finally, check branding and sub-features
		
		checkBranding(ru, bundleInfoMap);
		
		// Verify dependencies
		
		checkDependencyBestPractices(ru);
		
	}
	
	private void checkBranding(ReleaseUnit ru, Map<ComponentID, Set<BundleInfo>> bundleInfoMap) {
		BundleInfo matchingBrandingPlugin = null;
		
		for (BasicComponentInfo mem : ru.getBundles()) {
			// Check version to make sure it's not using qualifiers if the feature is
			if ("qualifier".equals(ru.getVersion().getQualifier()) && !"qualifier".equals(mem.getVersion().getQualifier())) {
				getLogger().log(LogWrapper.WARNING, "feature version uses \"qualifier\" as a qualifier component, but member \"" + mem.getComponentID() + "\" does not");
			}
			
			// Following logic for branding bundles is slightly convoluted.  In order to have a branding bundle, a feature needs to
			// aggregate a UI bundle that has branding metadata in the MANIFEST.MF.  However, the feature can't use the manifest to
			// specify that the branding plugin is there.  So, in order to make verifications happen more easily, we have to require
			// that in the build.properties (and in eclipse.feature, but let's not talk about that) one of two conventions is followed:
			//
			//	- a bundle with the same name as the feature is included in that feature
			//	- a branding bundle is explicitly listed via the "brandingPlugin" attribute 
			
			if (ru.getBrandingPlugin() != null) {
				if (mem.getComponentID().equals(ru.getBrandingPlugin())) {
					Set<BundleInfo> sbi = bundleInfoMap.get(mem.getComponentID());
					if (sbi != null) {
						for (BundleInfo bi : sbi) {
							if (bi.getManifest().getVersion().equals(mem.getVersion())) {
								matchingBrandingPlugin = bi;
								break;
							}
						}
					}
				}
			} else {
				if (mem.getComponentID().equals(ru.getComponentID())) {
					Set<BundleInfo> sbi = bundleInfoMap.get(mem.getComponentID());
					if (sbi != null) {
						for (BundleInfo bi : sbi) {
							if (bi.getManifest().getVersion().equals(mem.getVersion())) {
								matchingBrandingPlugin = bi;
								break;
							}
						}
					}
				}
			}
		}
		
		// With an explicit branding plugin, absence and lack of branding data are both errors.
		// Without one, a same-named member is reported only when it lacks branding data.
		if (ru.getBrandingPlugin() != null) {
			if (matchingBrandingPlugin != null && !matchingBrandingPlugin.isBrandingPlugin()) {
				getLogger().log(LogWrapper.WARNING, "feature specifies branding bundle \"" + ru.getBrandingPlugin() + " and that bundle has no branding information.");
			} else if (matchingBrandingPlugin == null) {
				getLogger().log(LogWrapper.WARNING, "feature specifies branding bundle \"" + ru.getBrandingPlugin() + "\" and no such member bundle exists");
			}
		} else {
			if (matchingBrandingPlugin != null) {
				if (!matchingBrandingPlugin.isBrandingPlugin()) {
					getLogger().add("feature does not specify a branding bundle, and contains a bundle with the same name and no branding information.");
					getLogger().add("         This will put undesired information in the Eclipse branding UI.");
					getLogger().log(LogWrapper.WARNING);
				}
			}
			
			// Included features are reported only for features without an explicit branding
			// plugin.
			if (ru.getIncludes().size() > 0) {
				getLogger().add("feature has included features.  This is not recommended unless the feature is a customer-visible product feature");
				getLogger().add("         with a branding plugin.");
				getLogger().log(LogWrapper.WARNING);
			}
		}
	}
	
	private void checkDependencyBestPractices(ReleaseUnit ru) {
		for (ReleaseUnitDependency d : ru.getDependencies()) {
			// The obsolete-aggregate check is independent of the other checks, so such a
			// dependency can produce several messages.
			if (AGGREGATE_TPCLS.contains(d.getComponentID())) {
				getLogger().log(LogWrapper.WARNING, "feature dependency " + d + " is on an obsolete aggregate TPCL, which violates best practices");
			}
			if (!d.isFeatureDependency()) {
				getLogger().log(LogWrapper.WARNING, "feature dependency " + d + " is on a plugin, which violates best practices");
			} else {
				// Verify that dependency range is formatted correctly
				if (d.getRangeLow().equals(new VersionNumber(0,0,0, null))) {
					// Allow least-privilege IDs to be used but not least privilege ranges
					getLogger().log(LogWrapper.WARNING, "feature dependency " + d + " violates best practices \"[n.x.y,n+1,0,0)\"");
				} else if (d.getComponentID().toString().startsWith("com.tibco")) {
					// This code assumes versions of the form m.x.y
					if (d.getRangeHigh() == null || !d.getRangeHigh().equals(new VersionNumber(d.getRangeLow().getMajor()+1, 0, 0, null)) || 
							!d.isLowInclusive() || d.isHighInclusive()) {
						getLogger().log(LogWrapper.WARNING, "feature dependency " + d + " violates best practices \"[n.x.y,n+1,0,0)\"");
					}
				}
			}
			// A qualifier on the low bound is reported for plugin and feature dependencies alike.
			if (d.getRangeLow().getQualifier() != null && d.getRangeLow().getQualifier().length() > 0) {
				getLogger().log(LogWrapper.WARNING, "feature dependency " + d + " low end contains a qualifier, which violates best practices");
			}
		}
	}
	
	private void findCycles(ReleaseUnit ru, Map<ComponentID, Set<ReleaseUnit>> releaseUnitMap) {
		List<ComponentID> traceIDs = new ArrayList<ComponentID>();
		List<VersionNumber> traceVersions = new ArrayList<VersionNumber>();
		
		traceIDs.add(ru.getComponentID());
		traceVersions.add(ru.getVersion());
		
		// The header and its indent are only opened when a cycle is printed. The indent is popped
		// and the block logged only in that case, which keeps the indent balanced.
		if (findCycles(traceIDs, traceVersions, ru, releaseUnitMap, false)) {
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
		}
	}
	
	private boolean findCycles(List<ComponentID> traceIDs, List<VersionNumber> traceVersions, ReleaseUnit ru, Map<ComponentID, Set<ReleaseUnit>> releaseUnitMap, boolean headerOutput) {
		for (ReleaseUnitDependency dep : ru.getDependencies()) {
			if (!dep.isFeatureDependency()) {
				continue;
			}
			// Cycles are detected by component ID only, ignoring versions. The repeated ID is
			// appended so the printed chain closes the loop. Its version is the dependency's low
			// bound, because no release unit is resolved for it.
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
				for (ComponentID traceID : traceIDs) {
					if (first) {
						first = false;
					} else {
						sb.append(" -> ");
					}
					sb.append(traceID);
					sb.append(' ');
					sb.append(traceVersions.get(i));
					++i;
				}
				getLogger().add(sb.toString());
				// The closing entry is taken off again, so later dependencies see the trace as it was.
				traceIDs.remove(traceIDs.size() - 1);
				traceVersions.remove(traceVersions.size() - 1);
				continue; // Don't traverse any deeper
			}
			Set<ReleaseUnit> depRUs = releaseUnitMap.get(dep.getComponentID());
			if (depRUs == null) {
				continue;
			}
			// Of several versions of the dependency, the highest one inside the dependency's range
			// is followed. compareTo < 0 means depRU is newer than the current pick.
			ReleaseUnit highestMatch = null;
			for (ReleaseUnit depRU : depRUs) {
				if (dep.inRange(depRU.getVersion())) {
					if (highestMatch == null || highestMatch.getVersion().compareTo(depRU.getVersion()) < 0) {
						highestMatch = depRU;
					}
				}
			}
			if (highestMatch != null) {
				// Each branch gets its own copy of the trace, so sibling dependencies never see
				// one another's path.
				List<ComponentID> depTraceIDs = new ArrayList<ComponentID>(traceIDs);
				List<VersionNumber> depTraceVersions = new ArrayList<VersionNumber>(traceVersions);
				depTraceIDs.add(highestMatch.getComponentID());
				depTraceVersions.add(highestMatch.getVersion());
				headerOutput = findCycles(depTraceIDs, depTraceVersions, highestMatch, releaseUnitMap, headerOutput);
			}
		}
		return headerOutput;
	}
	
	/**
	 * Verifies that each member of the release unit is present in the files being analyzed
	 * @param ru the release unit to analyze
	 * @param bundleInfoMap map of data built from files being analyzed
	 * @return true if all data has been found, false if not
	 */
	
	private boolean verifyFeatureMembership(ReleaseUnit ru, Map<ComponentID, Set<BundleInfo>> bundleInfoMap) {
		// All members are checked before returning, so every missing or mismatched member is
		// reported in one run.
		boolean errors = false;
		
		for (BasicComponentInfo mem : ru.getBundles()) {
			Set<BundleInfo> s = bundleInfoMap.get(mem.getComponentID());
			if (s == null) {
				getLogger().log(LogWrapper.WARNING, "feature member \"" + mem.getComponentID() + "\" cannot be found in the supplied list of files and/or directories being analyzed");
				errors = true;
				continue;
			}
			boolean foundMatch = false;
			boolean first = true;
			StringBuffer sb = new StringBuffer();
			// Versions that did not match are collected, so the message lists what was actually
			// available. Example: member 1.2.0 with copies 1.1.0 and 1.3.0 prints "1.1.0, 1.3.0".
			for (BundleInfo bi : s) {
				Bundle b = bi.getManifest();
				if (mem.getVersion().equals(b.getVersion())) {
					foundMatch = true;
				} else {
					if (first) {
						first = false;
					} else {
						sb.append(", ");
					}
					sb.append(b.getVersion());
				}
			}
			if (!foundMatch) {
				getLogger().log(LogWrapper.WARNING, "feature member " + mem.getComponentID() + " is version " + mem.getVersion() + ", which doesn't match version of any bundle available for analysis " + sb);
				errors = true;
			}
		}
		
		if (errors) {
			getLogger().log(LogWrapper.WARNING, "THIS FEATURE CANNOT BE ANALYZED UNTIL ALL MISSING AND INVALID MEMBERS HAVE BEEN RESOLVED");
			return false; // Can't analyze with incorrect or missing feature members
		} else {
			return true;
		}
	}
	
	/**
	 * Verifies that the dependencies of a feature cover all of the packages required, and that no extras are present
	 * @param verifiedRU the release unit to verify
	 * @param bundleInfoMap information about all of the bundles in the files being analyzed
	 * @param bundleMap the bundle map built up from Eclipse metadata
	 * @param packageProviderMap a mapping of packages to "component infos" that, if they have no contents, means the package is provided by someone
	 * that we can't nail down (either Java VM, external library, or some other non-1-1 case)
	 */
	
	private void verifyDependencies(ReleaseUnit verifiedRU, Map<ComponentID, Set<BundleInfo>> bundleInfoMap, Map<ComponentID, Set<Bundle>> bundleMap, Map<String, ComponentInfo> packageProviderMap, Map<ComponentID, Set<ReleaseUnit>> releaseUnitMap) {
		boolean missingClassInfo = false;
		
		boolean headerOutput = false;
		for (BasicComponentInfo mem : verifiedRU.getBundles()) {
			Set<BundleInfo> sbi = bundleInfoMap.get(mem.getComponentID());
			if (sbi != null) {
				// Only the first bundle whose version matches the member is checked
				for (BundleInfo bi : sbi) {
					if (mem.getVersion().equals(bi.getManifest().getVersion())) {
						// An entry count of zero means no class files were available for this
						// member. Its required packages cannot be derived from it.
						if (bi.getEntryCount() == 0) {
							if (!headerOutput) {
								getLogger().add("the following member bundles are missing class files.  Dependency analysis will be incomplete.");
								getLogger().pushIndent();
								headerOutput = true;
							}
							getLogger().add(mem.getComponentID().toString() + ' ' + mem.getVersion());
							missingClassInfo = true;
						}
						break;
					}
				}
			}
		}
		if (headerOutput) {
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
		}
		
		// Required packages come only from analyzed bundles whose version matches the feature's
		// member version.
		Map<String, Set<Bundle> > requiredPkgMap = buildRequiredPkgMap(verifiedRU, bundleInfoMap);
		
		Map<String, Set<ComponentID>> noProviderInfo = new TreeMap<String, Set<ComponentID>>();
		
		Map<ComponentID, Set<String>> wrongVersionDependencies = new TreeMap<ComponentID, Set<String>>();
		Map<ComponentID, Set<String>> missingOptionalDependencies = new TreeMap<ComponentID, Set<String>>();
		Map<ComponentID, Set<String>> missingRequiredDependencies = new TreeMap<ComponentID, Set<String>>();
		
		for (Map.Entry<String, Set<Bundle>> ent : requiredPkgMap.entrySet()) {
			String requiredPkg = ent.getKey();
			Set<Bundle> requiringBundles = ent.getValue();
			
			ComponentInfo pkgProviderInfo = packageProviderMap.get(requiredPkg);
			
			// A package counts as unresolved when it has no provider entry, or when its exporters
			// belong to no known feature, or when it has no exporting bundle. Such packages are
			// only listed, never matched against dependencies.
			if (pkgProviderInfo == null || pkgProviderInfo.getReleaseUnits().size() == 0 || pkgProviderInfo.getBundles().size() == 0) {
				Set<ComponentID> s = noProviderInfo.get(requiredPkg);
				if (s == null) {
					s = new TreeSet<ComponentID>();
					noProviderInfo.put(requiredPkg, s);
				}
				for (Bundle b : requiringBundles) {
					s.add(b.getComponentID());
				}
				continue;
			}
			
			// If a package is available from the same release unit we're verifying, we don't need to look at the dependencies to deal with it since
			// another bundle from the same release unit will export it -- either this package or, possibly, one that we use to implement this one.
			// That's okay, since dependencies are a best-guess anyway.
			
			boolean exactMatch = false;
			
			Map<ComponentID, Set<String>> nameMatching = new HashMap<ComponentID, Set<String>>();
			
			for (ReleaseUnit providerRU : pkgProviderInfo.getReleaseUnits()) {
				// Packages exported from within the feature being verified are matched by ID
				// alone, so any version of that feature counts. No dependency is expected for
				// them.
				if (providerRU.getComponentID().equals(verifiedRU.getComponentID())) {
					exactMatch = true;
					break;
				}
			}
			
			if (exactMatch) {
				continue;
			}
			
			// Only feature dependencies are compared. A dependency with the right ID but a version
			// out of range is remembered in nameMatching. It is reported as a version mismatch
			// only if no in-range provider exists at all.
			for (ReleaseUnitDependency verifiedRUDep : verifiedRU.getDependencies()) {
				if (!verifiedRUDep.isFeatureDependency()) continue;
				for (ReleaseUnit providerRU : pkgProviderInfo.getReleaseUnits()) {
					if (verifiedRUDep.getComponentID().equals(providerRU.getComponentID())) {
						if (verifiedRUDep.inRange(providerRU.getVersion())) {
							exactMatch = true;
							break;
						} else {
							Set<String> s = nameMatching.get(providerRU.getComponentID());
							if (s == null) {
								s = new TreeSet<String>();
								nameMatching.put(providerRU.getComponentID(), s);
							}
							s.add(providerRU.getComponentID().toString() + ' ' + providerRU.getVersion());
						}
					}
				}
				if (exactMatch) {
					break;
				}
			}
			
			if (!exactMatch) {
				// A wrong-version match takes precedence: that package is not also reported as a
				// missing required or optional dependency.
				if (nameMatching.size() > 0) {
					// The bundle is dependent on another bundle of ours but not of a matching version -- missing dependency for later
					// processing
					for (Map.Entry<ComponentID, Set<String>> nameMatchingEnt : nameMatching.entrySet()) {
						Set<String> s = wrongVersionDependencies.get(nameMatchingEnt.getKey());
						if (s == null) {
							s = new TreeSet<String>();
							wrongVersionDependencies.put(nameMatchingEnt.getKey(), s);
						}
						s.addAll(nameMatchingEnt.getValue());
					}
				} else {
					// The package requires a bundle dependency which is not there but is implemented by other bundles.  See if the import is
					// optional or required.
					
					int bundleDepStatus = -1; // -1 meaning unknown, 0 meaning optional, 1 meaning required
					
					// A package ends up required if any requiring bundle has a non-optional
					// Require-Bundle or Import-Package match with a providing bundle. Once the
					// status is 1 it is never lowered back to 0. Example: bundle A imports it
					// optionally and bundle B requires it, so the status is 1.
					for (Bundle requiringBundle : requiringBundles) {
						
						// Scan the required bundles for a matching dependency which is required or optional
						for (OwnedData<BundleDependency> p : requiringBundle.getDependencies()) {
							BundleDependency requiringBundleDep = p.getData();
							for (Bundle providingBundle : pkgProviderInfo.getBundles()) {
								if (requiringBundleDep.getComponentID().equals(providingBundle.getComponentID())) {
									if (bundleDepStatus == 1) continue;
									if ("optional".equals(requiringBundleDep.getResolution())) {
										bundleDepStatus = 0;
									} else {
										bundleDepStatus = 1;
									}
								}
							}
						}
						
						// Scan the required bundles for a matching package import which is required or optional
						
						for (OwnedData<ImportedPackage> p : requiringBundle.getImportedPackages()) {
							ImportedPackage importPackageDep = p.getData();
							for (Bundle providingBundle : pkgProviderInfo.getBundles()) {
								for (OwnedData<ExportedPackage> q : providingBundle.getExportedPackages()) {
									ExportedPackage exportedPackage = q.getData();
									if (importPackageDep.getName().equals(exportedPackage.getName())) {
										if (bundleDepStatus == 1) continue;
										if ("optional".equals(importPackageDep.getResolution())) {
											bundleDepStatus = 0;
										} else {
											bundleDepStatus = 1;
										}
									}
								}
							}
						}
					}
					
					// Depending on what status came from the scan, add the dependent package to either the required or optional status list for the release units
					// that it is hosted by
					
					for (ReleaseUnit providingReleaseUnit : pkgProviderInfo.getReleaseUnits()) {
						Set<String> s;
						// Status -1 means no matching bundle or package dependency was found. It
						// falls into the required branch along with 1, so an unexplained package
						// is reported as required.
						if (bundleDepStatus == 0) {
							s = missingOptionalDependencies.get(providingReleaseUnit.getComponentID());
							if (s == null) {
								s = new TreeSet<String>();
								missingOptionalDependencies.put(providingReleaseUnit.getComponentID(), s);
							}
						} else {
							s = missingRequiredDependencies.get(providingReleaseUnit.getComponentID());
							if (s == null) {
								s = new TreeSet<String>();
								missingRequiredDependencies.put(providingReleaseUnit.getComponentID(), s);
							}
						}
						s.add(requiredPkg);
					}
				}
			}
		}
		
		if (noProviderInfo.size() > 0) {
			getLogger().log("");
			getLogger().add("dependency analysis sources have no providing feature or bundle information for the following packages:");
			getLogger().pushIndent();
			for (Map.Entry<String, Set<ComponentID>> ent : noProviderInfo.entrySet()) {
				StringBuffer sb = new StringBuffer();
				sb.append(ent.getKey());
				sb.append(", required by bundle(s) ");
				boolean first = true;
				for (ComponentID requiringBundleID : ent.getValue()) {
					if (first) {
						first = false;
					} else {
						sb.append(", ");
					}
					sb.append(requiringBundleID.toString());
				}
				getLogger().add(sb.toString());
			}
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
		}
		
		if (wrongVersionDependencies.size() > 0) {
			getLogger().log("");
			getLogger().add("the following features from the dependency analysis sources have version mismatches with this feature's dependencies:");
			getLogger().pushIndent();
			for (Map.Entry<ComponentID, Set<String>> ent : wrongVersionDependencies.entrySet()) {
				for (String idInfo : ent.getValue()) {
					getLogger().add(idInfo);
				}
			}
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
		}
		
		if (missingRequiredDependencies.size() > 0) {
			getLogger().log("");
			getLogger().add("the following features appear to be required but are not on the dependency list");
			getLogger().add("         Note that more than one of these features could satisfy a given dependency, so you may need to choose:");
			getLogger().pushIndent();
			for (Map.Entry<ComponentID, Set<String>> ent : missingRequiredDependencies.entrySet()) {
				getLogger().add(ent.getKey().toString() + ", provider of required packages: ");
				getLogger().pushIndent();
				for (String s : ent.getValue()) {
					StringBuffer sb = new StringBuffer();
					sb.append(s);
					Set<Bundle> requiringBundles = requiredPkgMap.get(s);
					if (requiringBundles != null) {
						sb.append(", required by bundle(s) ");
						boolean first = true;
						for (Bundle requiringBundle : requiringBundles) {
							if (first) {
								first = false;
							} else {
								sb.append(", ");
							}
							sb.append(requiringBundle.getComponentID().toString());
						}
					}
					getLogger().add(sb.toString());
				}
				getLogger().popIndent();
			}
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
		}
		
		if (missingOptionalDependencies.size() > 0) {
			getLogger().log("");
			getLogger().add("the following features are not on the dependency list, but the bundles they provide are all");
			getLogger().add("         OPTIONAL dependencies of bundles belonging to this feature.  You might continue to leave");
			getLogger().add("         these features off your dependency list and still have your code work.  Note that more than");
			getLogger().add("         one of these features could satisfy a given dependency, so you may need to choose:");
			getLogger().pushIndent();
			for (Map.Entry<ComponentID, Set<String>> ent : missingOptionalDependencies.entrySet()) {
				getLogger().add(ent.getKey().toString() + ", provider of optional packages: ");
				getLogger().pushIndent();
				for (String s : ent.getValue()) {
					StringBuffer sb = new StringBuffer();
					sb.append(s);
					Set<Bundle> requiringBundles = requiredPkgMap.get(s);
					if (requiringBundles != null) {
						sb.append(", required by bundle(s) ");
						boolean first = true;
						for (Bundle requiringBundle : requiringBundles) {
							if (first) {
								first = false;
							} else {
								sb.append(", ");
							}
							sb.append(requiringBundle.getComponentID().toString());
						}
					}
					getLogger().add(sb.toString());
				}
				getLogger().popIndent();
			}
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
		}
		
		// Get a list of missing dependencies and spurious ones
		
		Set<ComponentID> spurious = new TreeSet<ComponentID>();
		Map<ComponentID, Set<ComponentID>> missingDependencies = new TreeMap<ComponentID, Set<ComponentID>>();
		
		// This is a live view of requiredPkgMap's keys, and it is not modified here.
		Set<String> allRequiredPkgs = requiredPkgMap.keySet();
		
		for (ReleaseUnitDependency d : verifiedRU.getDependencies()) {
			if (!d.isFeatureDependency()) {
				continue;
			}
			Set<ReleaseUnit> depRUs = releaseUnitMap.get(d.getComponentID());
			if (depRUs == null) {
				// A null value marks a dependency feature that is absent from the analysis
				// sources. A non-null set lists members that could not be found. The report loop
				// tells the two cases apart by this null.
				missingDependencies.put(d.getComponentID(), null);
				continue;
			}
			
			Set<String> allExportedPkgs = new HashSet<String>();
			ReleaseUnit highestMatch = null;
			for (ReleaseUnit depRU : depRUs) {
				if (d.inRange(depRU.getVersion())) {
					if (highestMatch == null || highestMatch.getVersion().compareTo(depRU.getVersion()) < 0) {
						highestMatch = depRU;
					}
				}
			}
			// Only the highest in-range version of the dependency is examined. If no version is in
			// range, the dependency is neither reported missing nor spurious.
			if (highestMatch != null) {
				for (BasicComponentInfo mem : highestMatch.getBundles()) {
					Set<Bundle> sb = bundleMap.get(mem.getComponentID());
					if (sb == null) {
						Set<ComponentID> s = missingDependencies.get(highestMatch.getComponentID());
						if (s == null) {
							s = new TreeSet<ComponentID>();
							missingDependencies.put(highestMatch.getComponentID(), s);
						}
						s.add(mem.getComponentID());
					} else {
						boolean found = false;
						for (Bundle b : sb) {
							if (b.getVersion().equals(mem.getVersion())) {
								found = true;
								for (OwnedData<ExportedPackage> p : b.getExportedPackages()) {
									allExportedPkgs.add(p.getData().getName());
								}
							}
						}
						if (!found) {
							getLogger().log(LogWrapper.WARNING, "dependent feature " + highestMatch + " has member " + mem + " which does not match any bundle in the analysis set");
						}
					}
				}
				
				// A dependency counts as spurious when none of the packages exported by its
				// matching members is required by the verified feature. A feature whose members
				// export nothing is therefore always spurious.
				boolean found = false;
				for (String exportedPkg : allExportedPkgs) {
					if (allRequiredPkgs.contains(exportedPkg)) {
						found = true;
						break;
					}
				}
				if (!found) {
					spurious.add(highestMatch.getComponentID());
				}
			}
		}
		
		if (missingDependencies.size() > 0) {
			getLogger().log("");
			getLogger().add("the following dependent features cannot be analyzed:");
			getLogger().pushIndent();
			for (Map.Entry<ComponentID, Set<ComponentID>> ent : missingDependencies.entrySet()) {
				if (ent.getValue() == null) {
					getLogger().add(ent.getKey() + " cannot be found in the dependency analysis sources ");
				} else {
					getLogger().add(ent.getKey() + " has no dependency analysis source information for the following member bundles:");
					getLogger().pushIndent();
					for (ComponentID id : ent.getValue()) {
						getLogger().add(id);
					}
					getLogger().popIndent();
				}
			}
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
		}
		
		// When any member lacks class files, the required-package set is incomplete. So the
		// spurious-dependency report is suppressed rather than produce false positives.
		if (missingClassInfo) {
			return;
		}
		
		if (spurious.size() > 0) {
			getLogger().log("");
			getLogger().add("the following dependent features appear not to be required.  They could be present to");
			getLogger().add("         satisfy soft dependencies for service provider interfaces or Class.forName-style loading");
			getLogger().pushIndent();
			for (ComponentID id : spurious) {
				getLogger().add(id);
			}
			getLogger().popIndent();
			getLogger().log(LogWrapper.WARNING);
		}
	}
		
	// Loads bundles from all dependency sources, keeping only those that are members of the given release units
	
	private Map<ComponentID, Set<Bundle>> loadBundleMap(List<File> componentDependencies, Map<ComponentID, Set<ReleaseUnit>> featureReg) {
		Set<ComponentID> allMembers = new HashSet<ComponentID>();
		
		for (Set<ReleaseUnit> rus : featureReg.values()) {
			for (ReleaseUnit ru : rus) {
				for (BasicComponentInfo mem : ru.getBundles()) {
					allMembers.add(mem.getComponentID());
				}
			}
		}
		
		// The result is trimmed to bundle IDs that are members of some known feature. Bundles
		// outside every feature cannot contribute exported packages to a dependency.
		Map<ComponentID, Set<Bundle> > bundleMap = super.loadBundleMap(componentDependencies, false);
		
		// Entries are removed through the iterator. Removing through the map during the loop would
		// throw ConcurrentModificationException.
		for (Iterator<Map.Entry<ComponentID, Set<Bundle>>> i = bundleMap.entrySet().iterator(); i.hasNext(); ) {
			if (!allMembers.contains(i.next().getKey())) {
				i.remove();
			}
		}
		
		return bundleMap;
	}
	
	/**
	 * Creates a mapping of bundle IDs to bundle info
	 * @param files a list of files to process
	 * @return the mapping built up from analyzing the bundles, properties, etc.
	 */
	private Map<ComponentID, Set<BundleInfo>> loadBundleInfoMap(List<File> files) {
		// Read in all bundles from the given files
		
		BundleIterator iter = new BundleIterator();
		
		for (File f : files) {
			iter.addBundleOrDirectory(f);
		}
		
		// Analyze each bundle and collect its info by component ID
		
		Map<ComponentID, Set<BundleInfo> > bundleInfoMap = new HashMap<ComponentID, Set<BundleInfo> >();
		
		// The anonymous subclass records each analyzed bundle that has a manifest, grouped by its
		// component ID. Bundles without a manifest are dropped.
		new BundleAnalyzer(getLogger()) {
			protected void bundleEnd(String bundlePath) {
				super.bundleEnd(bundlePath);
				BundleInfo bi = getCurrentBundleInfo();
				if (bi.getManifest() != null) {
					Set<BundleInfo> s = bundleInfoMap.get(bi.getManifest().getComponentID());
					if (s == null) {
						// Insertion order keeps bundles in discovery order. verifyDependencies
						// relies on this when it checks only the first version-matching copy.
						s = new LinkedHashSet<BundleInfo>();
						bundleInfoMap.put(bi.getManifest().getComponentID(), s);
					}
					s.add(bi);
				}
			}
		}.process(iter);
		
		return bundleInfoMap;
	}
	
	/**
	 * This maps each exported package name to every bundle, of any version, that exports it in the
	 * sources. It also maps the package to every feature listing one of those bundle IDs as a
	 * member. Feature membership is matched by bundle ID only, not version.
	 */
	private Map<String, ComponentInfo> createPackageProviderInfo(List<File> dependencySources, Map<ComponentID, Set<ReleaseUnit>> releaseUnitMap) {
		HashMap<ComponentID, Set<ReleaseUnit>> memberMap = new HashMap<ComponentID, Set<ReleaseUnit>>();
		
		for (Set<ReleaseUnit> rus : releaseUnitMap.values()) {
			for (ReleaseUnit ru : rus) {
				// A bundle can be a member of several features, or of several versions of one
				// feature. So each bundle ID maps to a set of release units.
				for (BasicComponentInfo mem : ru.getBundles()) {
					Set<ReleaseUnit> s = memberMap.get(mem.getComponentID());
					if (s == null) {
						s = new LinkedHashSet<ReleaseUnit>();
						memberMap.put(mem.getComponentID(), s);
					}
					s.add(ru);
				}
			}
		}
		
		BundleIterator iter = new BundleIterator();
		
		for (File f : dependencySources) {
			iter.addBundleOrDirectory(f);
		}
		
		Map<String, ComponentInfo> packageMap = new HashMap<String, ComponentInfo>();
		
		new BundleProcessor(getLogger()) {
			public void manifestFound(String filePathName, Bundle b) {
				for (OwnedData<ExportedPackage> p : b.getExportedPackages()) {
					String exportedPkg = p.getData().getName();
					ComponentInfo ci = packageMap.get(exportedPkg);
					if (ci == null) {
						ci = new ComponentInfo();
						packageMap.put(exportedPkg, ci);
					}
					ci.addBundleInfo(b);
				}
			}
		}.process(iter);
		
		// Add any release units into those component infos we created above
		
		for (Map.Entry<String, ComponentInfo> ent : packageMap.entrySet()) {
			ComponentInfo ci = ent.getValue();
			for (Bundle b : ci.getBundles()) {
				Set<ReleaseUnit> rus = memberMap.get(b.getComponentID());
				if (rus != null) {
					ci.addReleaseUnits(rus);
				}
			}
		}
		
		return packageMap;
	}
	
	/**
	 * Builds up a mapping between required packages and the bundles that require them
	 * @param ru release unit to map
	 * @param bundleMap map of bundle IDs to their info
	 * @return map of required packages to the bundles that require them
	 */
	private Map<String, Set<Bundle>> buildRequiredPkgMap(ReleaseUnit ru, Map<ComponentID, Set<BundleInfo> > bundleMap) {
		
		// build up a mapping between required packages and the bundles that require them
		
		Map<String, Set<Bundle>> requiredPkgMap = new HashMap<String, Set<Bundle>>();
		
		for (BasicComponentInfo mem : ru.getBundles()) {
			Set<BundleInfo> sbi = bundleMap.get(mem.getComponentID());
			if (sbi == null) {
				// We know it's not present from some other verification run, so skip it
			} else {
				for (BundleInfo bi : sbi) {
					// Every copy whose version equals the member version contributes its required
					// packages, not only the first.
					if (bi.getManifest().getVersion().equals(mem.getVersion())) {
						for (OwnedData<String> requiredPkg : bi.getRequiredPkgs()) {
							Set<Bundle> s = requiredPkgMap.get(requiredPkg.getData());
							if (s == null) {
								s = new LinkedHashSet<Bundle>();
								requiredPkgMap.put(requiredPkg.getData(), s);
							}
							s.add(bi.getManifest());
						}
					}
				}
			}
		}
		
		return requiredPkgMap;
	}
	
	/**
	 * Feature dependencies on these IDs are reported as obsolete aggregate TPCLs by
	 * checkDependencyBestPractices.
	 */
	private static final Set<ComponentID> AGGREGATE_TPCLS = new HashSet<ComponentID>();
	
	static {
		AGGREGATE_TPCLS.add(new ComponentID("com.tibco.tpcl.common"));
		AGGREGATE_TPCLS.add(new ComponentID("com.tibco.tpcl.javax"));
		AGGREGATE_TPCLS.add(new ComponentID("com.tibco.tpcl.spring"));
		AGGREGATE_TPCLS.add(new ComponentID("com.tibco.tpcl.security"));
		AGGREGATE_TPCLS.add(new ComponentID("com.tibco.tpcl.web"));
		AGGREGATE_TPCLS.add(new ComponentID("com.tibco.tpcl.xml"));
	}
	
	/**
	 * These are the exporters of one package and the features hosting them. Empty sets mean the
	 * package provider cannot be pinned to a feature.
	 */
	private class ComponentInfo {
		private Set<Bundle> bundleInfo = new HashSet<Bundle>();
		private Set<ReleaseUnit> releaseUnits = new HashSet<ReleaseUnit>();
		
		public ComponentInfo() {}
		
		public void addReleaseUnits(Set<ReleaseUnit> s) {
			releaseUnits.addAll(s);
		}
		
		public Set<ReleaseUnit> getReleaseUnits() {
			return releaseUnits;
		}
		
		public void addBundleInfo(Bundle b) {
			bundleInfo.add(b);
		}
		
		public Set<Bundle> getBundles() {
			return bundleInfo;
		}
	}
	
	private List<File> filesToAnalyze;
	private List<File> dependencies;

}
