package com.tibco.devtools.workspace.installer.standalone;

import com.tibco.devtools.workspace.installer.utils.DomUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * What a feature.xml says: the feature's own identity, the plug-ins it holds, and the
 * features (and plug-ins) it requires or includes, as version constraints.
 */
public class FeatureDescriptor {

	/**
	 * Reads a feature.xml file.
	 * @param featureFile : the file.
	 * @return the descriptor, or null when there is no such file.
	 * @throws IOException if the file cannot be read or parsed.
	 */
	public static FeatureDescriptor fromFile(File featureFile) throws IOException {
		if (!featureFile.isFile()) {
			return null;
		}
		InputStream stream = new FileInputStream(featureFile);
		try {
			FeatureDescriptor result = fromStream(stream);
			result.setUrlLocation(featureFile.toURI().toURL());
			return result;
		} finally {
			stream.close();
		}
	}

	/**
	 * Reads a feature.xml document from the stream.
	 */
	public static FeatureDescriptor fromStream(InputStream stream) throws IOException {
		Document doc;
		try {
			doc = DomUtilities.getNamespaceAwareDocumentBuilder().parse(stream);
		} catch (SAXException e) {
			throw new IOException("Unable to parse feature description.", e);
		}
		FeatureDescriptor result = new FeatureDescriptor();
		Element featureElem = doc.getDocumentElement();
		result.m_target = new VersionedTarget(featureElem.getAttribute("id"),
				VersionInfo.parseVersion(DomUtilities.getAttributeValue(featureElem, "version", "0.0.0")));

		for (Node child = featureElem.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element)) {
				continue;
			}
			Element elem = (Element) child;
			String name = elem.getNodeName();
			if (name.equals("plugin")) {
				result.m_pluginReferences.add(new PluginReference(elem.getAttribute("id"),
						VersionInfo.parseVersion(DomUtilities.getAttributeValue(elem, "version", "0.0.0")),
						elem.getAttribute("os"), elem.getAttribute("arch"), elem.getAttribute("ws"),
						!"false".equals(elem.getAttribute("unpack"))));
			} else if (name.equals("includes") && !"true".equals(elem.getAttribute("optional"))) {
				// An included feature is needed in exactly its version.
				result.m_featureConstraints.add(importToConstraint(elem.getAttribute("id"),
						DomUtilities.getAttributeValue(elem, "version", "0.0.0"), "perfect"));
			} else if (name.equals("requires")) {
				NodeList imports = elem.getElementsByTagName("import");
				for (int idx = 0; idx < imports.getLength(); idx++) {
					Element imp = (Element) imports.item(idx);
					String version = DomUtilities.getAttributeValue(imp, "version", "0.0.0");
					String match = DomUtilities.getAttributeValue(imp, "match", "compatible");
					if (imp.hasAttribute("feature")) {
						result.m_featureConstraints.add(importToConstraint(imp.getAttribute("feature"), version, match));
					} else {
						result.m_pluginConstraints.add(importToConstraint(imp.getAttribute("plugin"), version, match));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Translates an import's version and match rule into a range, as the Update Manager does:
	 * compatible is below the next major version, equivalent below the next minor one,
	 * greaterOrEqual unbounded and perfect just the version.  A version of 0.0.0 matches any.
	 */
	private static VersionConstraint importToConstraint(String targetId, String versionStr, String match) {
		VersionInfo minVers = VersionInfo.parseVersion(versionStr);
		VersionInfo maxVers = VersionInfo.UNBOUNDED;
		boolean maxInclusive = false;
		if (minVers.equals(VersionInfo.parseVersion("0.0.0"))) {
			match = "greaterOrEqual";
		}
		if (match.equals("compatible")) {
			maxVers = minVers.nextMajor();
		} else if (match.equals("equivalent")) {
			maxVers = minVers.nextMinor();
		} else if (match.equals("perfect")) {
			maxVers = minVers;
			maxInclusive = true;
		} else if (!match.equals("greaterOrEqual")) {
			System.out.println("Unrecognized version rule " + match);
		}
		return new VersionConstraint(true, targetId, minVers, true, maxVers, maxInclusive);
	}

	public void setUrlLocation(URL location) { m_location = location; }

	public String getLocationString() {
		return (m_location != null) ? m_location.toString() : "<<unknown>>";
	}

	public VersionedTarget getTarget() { return m_target; }

	/**
	 * @return the live list of feature constraints: changes to it change this descriptor.
	 */
	public List<VersionConstraint> getFeatureConstraints() { return m_featureConstraints; }

	public List<VersionConstraint> getPluginConstraints() { return m_pluginConstraints; }

	public List<PluginReference> getPluginReferences() { return m_pluginReferences; }

	public String toString() {
		return getLocationString();
	}

	private VersionedTarget m_target;
	private URL m_location;
	private List<VersionConstraint> m_featureConstraints = new ArrayList<VersionConstraint>();
	private List<VersionConstraint> m_pluginConstraints = new ArrayList<VersionConstraint>();
	private List<PluginReference> m_pluginReferences = new ArrayList<PluginReference>();
}
