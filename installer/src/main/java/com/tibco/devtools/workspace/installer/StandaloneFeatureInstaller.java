package com.tibco.devtools.workspace.installer;

import com.tibco.devtools.workspace.installer.standalone.EclipseUpdateSiteInfo;
import com.tibco.devtools.workspace.installer.standalone.FeatureDescriptor;
import com.tibco.devtools.workspace.installer.standalone.FilePlacer;
import com.tibco.devtools.workspace.installer.standalone.ProgressReport;
import com.tibco.devtools.workspace.installer.standalone.SiteInformation;
import com.tibco.devtools.workspace.installer.standalone.TargetPlatformData;
import com.tibco.devtools.workspace.installer.standalone.VersionConstraint;
import com.tibco.devtools.workspace.installer.standalone.VersionedTarget;
import com.tibco.devtools.workspace.installer.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Installs, without Eclipse, the features that a configuration's features import: it resolves
 * their versions against the update sites (the local cache site first) and unpacks the chosen
 * features and their plug-ins into an extension location.
 */
public class StandaloneFeatureInstaller extends InstallFeaturesBase implements InstallHelper {

	/**
	 * @param eclipseLocation : an Eclipse whose features count as installed; may be null.
	 * @param config : the configuration.
	 * @param extensionLocation : where the features are installed.
	 * @param targetPlatform : selects the platform-specific plug-ins.
	 */
	public StandaloneFeatureInstaller(File eclipseLocation, WorkspaceInstallConfig config,
			File extensionLocation, TargetPlatformData targetPlatform) {
		super(config);
		m_eclipseLocation = eclipseLocation;
		m_extensionLocation = extensionLocation;
		m_targetPlatform = targetPlatform;
	}

	/**
	 * @return a scanner of the sites, with cache as the local cache site ahead of them.
	 */
	public static SiteInformation createUpdateSiteScanner(File cache, List<URL> sites) {
		return new EclipseUpdateSiteInfo(cache, sites.toArray(new URL[sites.size()]));
	}

	/**
	 * Unless remote sites are used, removes all but the file: URLs from the list.
	 */
	public static void filterRemoteUrls(List<URL> urls, boolean useRemote) {
		if (!useRemote) {
			for (Iterator<URL> it = urls.iterator(); it.hasNext(); ) {
				if (!it.next().getProtocol().equals("file")) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Sets the sites to install from; without it, those of the configuration are used.
	 */
	public void setSiteInformation(SiteInformation siteInfo) {
		m_siteInfo = siteInfo;
	}

	/**
	 * Sets the features whose imports are installed, in place of the configuration's features.
	 */
	public void setKnownDescriptorList(List<FeatureDescriptor> descriptors) {
		m_knownDescriptors = descriptors;
	}

	/**
	 * Runs the installation.
	 * @return true on success; false once the reason has been reported.
	 */
	public boolean run(ProgressReport reporter) {
		try {
			if (m_knownDescriptors != null) {
				m_buildFeatures.addAll(m_knownDescriptors);
			} else {
				getAllFeatureLists();
				if (m_config.getFeatureOrderOutputFile() != null) {
					generateFeatureOrderOutput();
				}
			}

			Map<String, List<VersionConstraint>> toImport = new HashMap<String, List<VersionConstraint>>();
			simplifyImports(toImport);
			InstallFeaturesUtils.removeBuildTargetsFromImports(m_buildFeatures, toImport);

			List<VersionedTarget> alreadyInstalled = getInstalledFeatures();
			InstallFeaturesUtils.verifyAndRemoveAlreadyInstalled(alreadyInstalled, toImport);

			if (m_siteInfo == null) {
				File cache = m_config.getLocalSiteCache();
				m_siteInfo = createUpdateSiteScanner(
						(cache != null) ? cache : new File(m_config.getOutputFolder(), "siteCache"),
						m_config.getUpdateSites());
			}
			List<VersionedTarget> available = new ArrayList<VersionedTarget>();
			for (List<VersionedTarget> versions : m_siteInfo.getAvailableFeatures(reporter).values()) {
				available.addAll(versions);
			}

			VersionMatchAlgorithm algorithm = m_config.isMatchingLatest()
					? new MatchLatestBuildOfLeastMatch() : new MatchHighestAlgorithm();
			Collection<VersionedTarget> chosen = new InstallFeaturesUtils(algorithm).pickTargetsToInstall(
					alreadyInstalled, available, toImport, this, m_buildFeatures);

			m_siteInfo.installTargetSet(reporter, new FolderPlacer(m_extensionLocation), chosen, m_targetPlatform);
			algorithm.outputWarningMessages();
			return true;
		} catch (InternalException e) {
			System.out.println(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @return the features in the Eclipse, the extension location and the tools extension location.
	 */
	private List<VersionedTarget> getInstalledFeatures() throws IOException {
		List<VersionedTarget> result = new ArrayList<VersionedTarget>();
		for (File location : new File[] { m_eclipseLocation, m_extensionLocation, m_config.getToolsExtensionLocation() }) {
			File[] featureDirs = (location != null) ? new File(location, "features").listFiles() : null;
			for (File featureDir : (featureDirs != null) ? featureDirs : new File[0]) {
				FeatureDescriptor desc = FeatureDescriptor.fromFile(new File(featureDir, "feature.xml"));
				if (desc != null) {
					desc.getTarget().setReferenceSource(location.toString());
					result.add(desc.getTarget());
				}
			}
		}
		return result;
	}

	/**
	 * Returns the feature imports of the chosen targets, and clears the list.
	 */
	public List<VersionConstraint> getAdditionalConstraintsForTargets(List<VersionedTarget> chosenOps,
			Collection<VersionedTarget> chosenTargets) {
		List<VersionConstraint> result = new ArrayList<VersionConstraint>();
		for (VersionedTarget target : chosenOps) {
			FeatureDescriptor desc = m_siteInfo.getFeatureModel(target);
			if (desc == null) {
				throw new InternalException("Unable to read the feature " + target);
			}
			for (VersionConstraint constraint : desc.getFeatureConstraints()) {
				constraint.setReferenceSource(desc.getLocationString());
				result.add(constraint);
			}
		}
		chosenOps.clear();
		return result;
	}

	/**
	 * Places files below a root folder.
	 */
	private static class FolderPlacer implements FilePlacer {
		FolderPlacer(File root) {
			m_root = root;
		}

		public void placeExpandedZip(String relPath, InputStream stream) throws IOException {
			FileUtils.extractZipStream(stream, new File(m_root, relPath));
		}

		public void placeFile(String relPath, InputStream stream) throws IOException {
			FileUtils.copyStreamToFile(stream, new File(m_root, relPath));
		}

		private File m_root;
	}

	private File m_eclipseLocation;
	private File m_extensionLocation;
	private TargetPlatformData m_targetPlatform;
	private SiteInformation m_siteInfo;
	private List<FeatureDescriptor> m_knownDescriptors;
}
