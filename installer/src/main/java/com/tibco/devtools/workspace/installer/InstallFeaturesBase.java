package com.tibco.devtools.workspace.installer;

import com.tibco.devtools.workspace.installer.standalone.FeatureDescriptor;
import com.tibco.devtools.workspace.installer.standalone.VersionConstraint;
import com.tibco.devtools.workspace.installer.utils.FileUtils;
import com.tibco.devtools.workspace.installer.utils.SiteUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the installers share: the features of the configuration, their imports, the order in
 * which they build, and the local cache site.
 */
public abstract class InstallFeaturesBase {

	/** The configuration being installed. */
	protected WorkspaceInstallConfig m_config;

	/** Features to build: those on the feature search path and the other features, less the excluded ones. */
	protected List<FeatureDescriptor> m_buildFeatures = new ArrayList<FeatureDescriptor>();

	/** Test features: their imports are installed, but they are not built. */
	protected List<FeatureDescriptor> m_testFeatures = new ArrayList<FeatureDescriptor>();

	public InstallFeaturesBase(WorkspaceInstallConfig config) {
		m_config = config;
	}

	/**
	 * Reads the features of the configuration into m_buildFeatures and m_testFeatures.  A folder
	 * of the feature search path holds a feature when it has a feature.xml, and otherwise
	 * its sub-folders, two levels deep, are searched.
	 */
	protected void getAllFeatureLists() throws IOException {
		for (File folder : m_config.getFeatureSearchPath()) {
			findFeatures(folder, 2);
		}
		for (File file : m_config.getOtherFeatures()) {
			m_buildFeatures.add(readFeature(file));
		}
		for (File file : m_config.getTestFeatures()) {
			m_testFeatures.add(readFeature(file));
		}
		List<String> excluded = m_config.getExcludedFromBuildFeatures();
		for (Iterator<FeatureDescriptor> it = m_buildFeatures.iterator(); it.hasNext(); ) {
			if (excluded != null && excluded.contains(it.next().getTarget().getTargetId())) {
				it.remove();
			}
		}
	}

	private void findFeatures(File folder, int depth) throws IOException {
		FeatureDescriptor desc = FeatureDescriptor.fromFile(new File(folder, "feature.xml"));
		if (desc != null) {
			m_buildFeatures.add(desc);
		} else if (depth > 0 && folder.isDirectory()) {
			for (File child : folder.listFiles()) {
				if (child.isDirectory() && !child.getName().startsWith(".")) {
					findFeatures(child, depth - 1);
				}
			}
		}
	}

	private static FeatureDescriptor readFeature(File file) throws IOException {
		FeatureDescriptor desc = FeatureDescriptor.fromFile(file.isDirectory() ? new File(file, "feature.xml") : file);
		if (desc == null) {
			System.out.println("No feature found at " + file);
			throw new InternalException("Missing feature " + file);
		}
		return desc;
	}

	/**
	 * Writes the features to build, in an order in which each follows the build features that
	 * it imports, to the feature order output file.
	 */
	protected void generateFeatureOrderOutput() throws IOException {
		List<FeatureDescriptor> ordered = new ArrayList<FeatureDescriptor>();
		Set<String> visited = new HashSet<String>();
		for (FeatureDescriptor desc : m_buildFeatures) {
			addInOrder(desc, visited, ordered);
		}
		File output = m_config.getFeatureOrderOutputFile();
		FileUtils.createDirectories(output.getAbsoluteFile().getParentFile());
		PrintWriter writer = new PrintWriter(new FileWriter(output));
		writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.println("<featureOrder>");
		for (int idx = 0; idx < ordered.size(); idx++) {
			FeatureDescriptor desc = ordered.get(idx);
			writer.println("   <feature id=\"" + desc.getTarget().getTargetId() + "\" version=\""
					+ desc.getTarget().getVersion() + "\" order=\"" + (idx + 1) + "\"/>");
		}
		writer.println("</featureOrder>");
		writer.close();
	}

	private void addInOrder(FeatureDescriptor desc, Set<String> visited, List<FeatureDescriptor> ordered) {
		if (visited.add(desc.getTarget().getTargetId())) {
			for (VersionConstraint imp : desc.getFeatureConstraints()) {
				for (FeatureDescriptor other : m_buildFeatures) {
					if (other.getTarget().getTargetId().equals(imp.getTargetName())) {
						addInOrder(other, visited, ordered);
					}
				}
			}
			ordered.add(desc);
		}
	}

	/**
	 * Adds the imports of the build and test features to toImport, by feature identifier.
	 */
	protected void simplifyImports(Map<String, List<VersionConstraint>> toImport) {
		List<FeatureDescriptor> features = new ArrayList<FeatureDescriptor>(m_buildFeatures);
		features.addAll(m_testFeatures);
		InstallFeaturesUtils.simplifyListOfImports(features, toImport);
	}

	/**
	 * @return the URL of the local cache site, which is created if needed; null without one.
	 */
	protected URL getLocalCacheSiteURL(File cache) throws IOException {
		if (cache == null || cache.getPath().length() == 0) {
			return null;
		}
		FileUtils.createDirectories(new File(cache, "features"));
		FileUtils.createDirectories(new File(cache, "plugins"));
		if (!new File(cache, "site.xml").isFile()) {
			SiteUtilities.rewriteSiteXml(cache);
		}
		return cache.toURI().toURL();
	}
}
