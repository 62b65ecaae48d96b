/*
 * Resolves the plugin entries of a feature manifest against a bundle registry built from site
 * folders, then follows their dependencies to collect a transitive closure and turns it into a
 * list of library files. The setters must be called first, because flatten reads their fields.
 * flatten builds the site, parses the manifest and seeds potentialItems with entries whose ids are
 * not ignored. computeClosure then drains potentialItems into closureMap, and flattenClosure maps
 * each bundle in closureMap to files. closureMap is never cleared, so its contents carry over
 * between calls to flatten.
 */
package com.tibco.devtools.builder.deprecated;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.internal.build.Utils;
import org.eclipse.pde.internal.build.site.BuildTimeSite;
import org.eclipse.pde.internal.build.site.BuildTimeSiteFactory;
import org.eclipse.pde.internal.build.site.PDEState;
import org.eclipse.update.core.model.FeatureModel;
import org.eclipse.update.core.model.FeatureModelFactory;
import org.eclipse.update.core.model.PluginEntryModel;
import org.osgi.framework.BundleException;
import org.xml.sax.SAXException;

/**
 * Computes the transitive closure of a feature.
 */
public class Flattener {
	/**
	 * Site folder paths split by setSitesRootFolders; it must be set before initBuildTimeSite,
	 * which iterates it.
	 */
	private String [] sitesRootFolders;
	private String featureManifestFile;
	private String ignoredPrefixesString;
	/**
	 * An id is skipped when it starts with any of these prefixes; feature entries are matched by
	 * plugin identifier and dependencies by bundle name.
	 */
	private String [] ignoredPrefixes;
	
	private BuildTimeSite buildTimeSite;
	
	/**
	 * Work list of bundles still to visit; computeClosure replaces it each round with the next
	 * generation of dependencies.
	 */
	private List<BundleDescription> potentialItems = new ArrayList<BundleDescription>();
	/**
	 * Keyed by bundle id so that a bundle reached by several paths, or through a cycle, is stored
	 * and expanded only once.
	 */
	private Map<Long, BundleDescription> closureMap = new HashMap<Long, BundleDescription>();
	
	/**
	 * 
	 * @param sitesRootFolders comma/space separated
	 */
	public void setSitesRootFolders(String sitesRootFolders) {
		// For example "a, b c" gives ["a", "b", "c"], but a leading separator keeps an empty first
		// element: " a" gives ["", "a"].
		this.sitesRootFolders = sitesRootFolders.split("[,\\s]+");
	}
	
	public void setFeatureManifestLocation(String featureManifestLocation) {
		this.featureManifestFile = featureManifestLocation;
	}
	
	public void setIgnoredPrefixes(String ignoredPrefixes) {
		this.ignoredPrefixesString = ignoredPrefixes;
		// The raw string is kept only to be quoted in the error messages of flattenClosure. Commas
		// and whitespace separate the prefixes, and no empty prefix is kept (it would match every id).
		this.ignoredPrefixes = Utils.getArrayFromString(ignoredPrefixes, ", \t\n\r\f");
	}
	
	/**
	 * Creates the registry that flatten and flattenClosure query through buildTimeSite, so it has
	 * to run before either of them does.
	 */
	public void initBuildTimeSite() throws CoreException, FileNotFoundException, SAXException {
		List<String> siteURLs = new ArrayList<String>();
		for (int i=0; i<sitesRootFolders.length; i++) {
			siteURLs.add(sitesRootFolders[i]);
		}

		// This is a static setting, so it is applied before the factory is created and affects
		// later factories as well.
		BuildTimeSiteFactory.setInstalledBaseSite(Platform.getInstallLocation().getURL().getPath());
		BuildTimeSiteFactory siteFactory = new BuildTimeSiteFactory();
		siteFactory.setSitePaths(siteURLs.toArray(new String[0]));
		buildTimeSite = (BuildTimeSite)siteFactory.createSite();
	}

	public File[] flatten() throws CoreException, BundleException, IllegalStateException, FileNotFoundException, IOException, SAXException {
		initBuildTimeSite();
		
		FeatureModelFactory featModelFactory = new FeatureModelFactory();
		// The stream is closed in the finally block even when parsing throws.
		FileInputStream featureStream = new FileInputStream(this.featureManifestFile);
		FeatureModel fm;
		try {
			fm =  featModelFactory.parseFeature(featureStream);
		} finally {
			featureStream.close();
		}
		PluginEntryModel[] pluginEntries = fm.getPluginEntryModels();
		
		// Populate the list of potential plugins
		for (int i = 0; i < pluginEntries.length; i++) {
			
			// Verify if the plugin should be ignored
			boolean isIgnored = false;
			// Plain prefix test: the prefix "org.eclipse" skips "org.eclipse.core.runtime" and
			// also "org.eclipsex".
			for (int j=0; j<ignoredPrefixes.length; j++) {
				if (pluginEntries[i].getPluginIdentifier().startsWith(ignoredPrefixes[j])) {
					isIgnored = true;
					break;
				}
			}
			
			if (!isIgnored) {
				
				// The lookup uses only the identifier; the entry's version appears only in the
				// error message below.
				BundleDescription bundleDescription = buildTimeSite.getRegistry().getResolvedBundle(pluginEntries[i].getPluginIdentifier());
				if (bundleDescription == null) {
					// The error text lists every bundle in the registry with its version, one per
					// line.
					StringBuffer buffer = new StringBuffer();
					String lineSeparator = System.getProperty("line.separator");
					buffer.append(lineSeparator).append("Available plugins:");
					for (Iterator iterator = buildTimeSite.getRegistry().getSortedBundles().iterator(); iterator.hasNext();) {
						BundleDescription model = (BundleDescription) iterator.next();
						buffer.append(lineSeparator).append(model.getName() + " " + model.getVersion().toString());
					}
					
					throw new IllegalStateException("Cannot find plugin: " + 
							pluginEntries[i].getPluginIdentifier() + " with version: " + 
							pluginEntries[i].getPluginVersion() + "." + buffer);
				}
				potentialItems.add(bundleDescription);
			}
		}
		
		// Compute the closure
		computeClosure();
		
		// Flatten the closure
		return flattenClosure();
	}
	
	private void computeClosure() {
		// Works breadth-first in rounds, and the loop ends when a round queues nothing. For
		// example, if A needs B and B needs A, round 1 stores A and queues B. Round 2 stores B and
		// queues A. In round 3, A is already stored, so nothing is queued.
		while (!potentialItems.isEmpty()) {
			List<BundleDescription> newPotentialItems = new ArrayList<BundleDescription>();
			for (Iterator<BundleDescription> iterator = potentialItems.iterator(); iterator.hasNext();) {
				BundleDescription itemModel = iterator.next();
				
				if (!closureMap.containsKey(new Long(itemModel.getBundleId()))) {
					closureMap.put(new Long(itemModel.getBundleId()), itemModel);
					
					// Retrieve the "children" of a specific plugin
					BundleDescription[] requiredBundles = PDEState.getDependentBundles(itemModel);
					for (int i = 0; i < requiredBundles.length; i++) {
						boolean isIgnored = false;
						for (int j=0; j<ignoredPrefixes.length; j++) {
							if (requiredBundles[i].getName().startsWith(ignoredPrefixes[j])) {
								isIgnored = true;
								break;
							}
						}
						if (!isIgnored) {
							newPotentialItems.add(requiredBundles[i]);
						}
					}
				}
				iterator.remove();
			}
			potentialItems = newPotentialItems;
		}
	}
	
	private File [] flattenClosure() throws CoreException {
		List<File> buildElements = new ArrayList<File>();
		
		// The order of the result follows the HashMap iteration order, not the order of the
		// feature's entries.
		for (Iterator<BundleDescription> iter = closureMap.values().iterator(); iter.hasNext();) {
			BundleDescription bundleDescription = iter.next();
		
			String name = bundleDescription.getName();
			File file = new File(bundleDescription.getLocation());

			if (!file.exists()) {
				throw new IllegalStateException("File " + file.getAbsolutePath() + " does not exists.");
			}

			String [] classPath = (String[])buildTimeSite.getRegistry().getExtraData().get(new Long(bundleDescription.getBundleId()));
			// For example ["."] counts as a single jar, but [".", "lib/x.jar"] does not.
			boolean oneJar = classPath.length == 0 || 
				(classPath.length == 1 && ".".equals(classPath[0]));
			
			if (oneJar) {
				if (file.isDirectory()) {
					// A folder bundle with no classpath has no library to return, so it is
					// rejected; the ignored prefixes are quoted so the bundle can be excluded by
					// prefix instead.
					throw new IllegalStateException("Found a non-JAR plugin with no classpath: " + name + ". Ignored prefixes: " + ignoredPrefixesString);
				} else {
					buildElements.add(file);
					continue;
				}
			} else {
				if (file.isDirectory()) {
					// Handle multiple jar files
					for (int i=0; i<classPath.length; i++) {
						// Each entry is resolved against the bundle folder, and its existence is
						// not checked. For example, folder /p/foo with "lib/a.jar" gives
						// /p/foo/lib/a.jar, and a "." entry gives the folder itself.
						File newFile = new File(file, classPath[i]);
						buildElements.add(newFile);
					}
				} else {
					// A JAR file whose classpath names further entries is rejected, since those
					// entries would be inside the JAR.
					throw new IllegalStateException("Found a JAR plugin with a classpath: " + name + ". Ignored prefixes: " + ignoredPrefixesString);
				}
			}
		}
		
		return buildElements.toArray(new File [0]);
	}
}
