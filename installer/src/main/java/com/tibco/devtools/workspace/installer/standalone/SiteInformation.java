package com.tibco.devtools.workspace.installer.standalone;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What is known about the features offered by a set of update sites, and how to install them.
 */
public interface SiteInformation {
	Map<String, List<VersionedTarget>> getAvailableFeatures(ProgressReport reporter);

	FeatureDescriptor getFeatureModel(VersionedTarget target);

	void installTargetSet(ProgressReport reporter, FilePlacer placer,
			Collection<VersionedTarget> toInstall, TargetPlatformData targetPlatform);

	List<VersionedTarget> getFeatureVersionSetById(String featureId);
}
