package com.tibco.devtools.builder;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Reads the version of a feature from its feature.xml, with plain XML parsing (no running Eclipse
 * needed).
 */
public class FeatureVersionExtractor {

	/**
	 * @return the version attribute of srcDir/features/featureId/feature.xml.
	 */
	public static Version getVersion(String srcDir, String featureId) throws CoreException {
		File featureXml = new File(new File(new File(srcDir, "features"), featureId), "feature.xml");
		try {
			return Version.parseVersion(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(featureXml).getDocumentElement().getAttribute("version"));
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.tibco.devtools.builder", 0,
					"Cannot read the version of " + featureXml, e));
		}
	}
}
