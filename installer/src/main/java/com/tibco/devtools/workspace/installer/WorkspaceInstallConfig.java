package com.tibco.devtools.workspace.installer;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * The settings of a workspace installation, however they were given: command line, Ant task
 * or the configuration XML passed to Eclipse.
 */
public interface WorkspaceInstallConfig {

	/** @return where the features the workspace needs are installed. */
	File getEclipseExtensionLocation();

	/** @return an extension location holding tools for the workspace's Eclipse, or null. */
	File getToolsExtensionLocation();

	/** @return identifiers of features on the feature search path that are not built. */
	List<String> getExcludedFromBuildFeatures();

	/** @return folders in which the features to build are found. */
	List<File> getFeatureSearchPath();

	/** @return the local update site that caches downloaded features, or null. */
	File getLocalSiteCache();

	/** @return feature.xml files of further features to build. */
	List<File> getOtherFeatures();

	/** @return where the results go. */
	File getOutputFolder();

	/** @return folders in which the workspace's projects are found. */
	List<File> getProjectSearchPath();

	/** @return feature.xml files of features whose imports are installed, but that are not built. */
	List<File> getTestFeatures();

	/** @return the update sites to install from. */
	List<URL> getUpdateSites();

	/** @return where to write the order of the features to build, or null. */
	File getFeatureOrderOutputFile();

	/** @return whether to match the latest build of the lowest matching version, rather than the highest version. */
	boolean isMatchingLatest();
}
