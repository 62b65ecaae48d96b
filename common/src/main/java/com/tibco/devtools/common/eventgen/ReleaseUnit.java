package com.tibco.devtools.common.eventgen;

import com.tibco.neo.model.types.ComponentID;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A PDE release unit (basically a feature)
 */
public class ReleaseUnit extends EnhancedComponentInfo
{
	/**
	 * Returns the identity of the plugin that dynamically provides branding
	 * information for this release unit.
	 */
	public ComponentID getBrandingPlugin() {
		return brandingPlugin;
	}

	/**
	 * Sets the identity of the plugin that dynamically provides branding
	 * information for this release unit.
	 */
	public void setBrandingPlugin(ComponentID brandingPlugin) {
		this.brandingPlugin = brandingPlugin;
	}

	/**
	 * Returns a URL that points to a resource that further describes
	 * this release unit.
	 */
	public String getDescriptionURL() {
		return descriptionURL;
	}

	/**
	 * Sets a URL that points to a resource that further describes
	 * this release unit.
	 */
	public void setDescriptionURL(String descriptionURL) {
		this.descriptionURL = descriptionURL;
	}

	/**
	 * Returns a copyright statement for this release unit.
	 */
	public String getCopyrightText() {
		return copyrightText;
	}

	/**
	 * Sets a copyright statement for this release unit.
	 */
	public void setCopyrightText(String copyrightText) {
		this.copyrightText = copyrightText;
	}

	/**
	 * Returns a URL that points to a resource that further describes
	 * this releaes unit's copyright statement.
	 */
	public String getCopyrightURL() {
		return copyrightURL;
	}

	/**
	 * Sets a URL that points to a resource that further describes
	 * this releaes unit's copyright statement.
	 */
	public void setCopyrightURL(String copyrightURL) {
		this.copyrightURL = copyrightURL;
	}

	/**
	 * Returns the text of a license agrement that is required to be
	 * accepted by users installing the release unit.
	 */
	public String getLicenseText() {
		return licenseText;
	}

	/**
	 * Sets the text of a license agrement that is required to be
	 * accepted by users installing the release unit.
	 */
	public void setLicenseText(String licenseText) {
		this.licenseText = licenseText;
	}

	/**
	 * Returns a URL that points to a resource that further describes this
	 * release unit's underlying license agreement.
	 */
	public String getLicenseURL() {
		return licenseURL;
	}

	/**
	 * Sets a URL that points to a resource that further describes this
	 * release unit's underlying license agreement.
	 */
	public void setLicenseURL(String licenseURL) {
		this.licenseURL = licenseURL;
	}

	/**
	 * Returns a URL that points to a resource that lists the features
	 * that should be automatically added to the <b>Available Features</b> page
	 * of the Software Installation Manager.
	 */
	public String getUpdateURL() {
		return updateURL;
	}

	/**
	 * Sets a URL that points to a resource that lists the features
	 * that should be automatically added to the <b>Available Features</b> page
	 * of the Software Installation Manager.
	 */
	public void setUpdateURL(String updateURL) {
		this.updateURL = updateURL;
	}

	/**
	 * Returns a list of URLs pointing to resources that list new features being
	 * advertised by this feature.
	 */
	public List<String> getDiscoveryURLs() {
		// The list is created on first use, so this getter never returns null. Callers add entries
		// to the returned field itself.
		if (discoveryURLs == null) {
			discoveryURLs = new ArrayList<String>();
		}
		return discoveryURLs;
	}

	/**
	 * Returns the bundles that should be contributed or removed if this
	 * release unit is installed.
	 */
	public List<BasicComponentInfo> getBundles() {
		// Created on first use; the returned list is the live field.
		if (bundles == null) {
			bundles = new ArrayList<BasicComponentInfo>();
		}
		return bundles;
	}

	/**
	 * Returns the release units that should be contributed if this
	 * release unit is installed.
	 */
	public List<BasicComponentInfo> getIncludes() {
		if (includes == null) {
			includes = new ArrayList<BasicComponentInfo>();
		}
		return includes;
	}

	/**
	 * Returns the dependencies that need to be resolved before the release
	 * unit can be installed.
	 */
	public List<ReleaseUnitDependency> getDependencies() {
		if (dependencies == null) {
			dependencies = new ArrayList<ReleaseUnitDependency>();
		}
		return dependencies;
	}

	/**
	 * Writes this release unit as feature.xml content. The component ID and version must be
	 * non-null. Closing the buffered wrapper at the end also closes the given writer, so the
	 * caller cannot write to it afterwards.
	 */
	public void writeFeatureXML(Writer writer) throws java.io.IOException {
		BufferedWriter w = new BufferedWriter(writer);
		try {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			w.newLine();
			w.write("<feature");
			w.write(" id=\"");
			w.write(getComponentID().toString());
			w.write("\"");
			w.write(" version=\"");
			w.write(getVersion().toString());
			w.write("\"");
			// The label and provider-name attributes are left out when null. An empty string is
			// still written. Here and in the description, &, < and " are escaped.
			if (getName() != null) {
				w.write(" label=\"");
				w.write(getName().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
				w.write("\"");
			}
			if (getVendor() != null) {
				w.write(" provider-name=\"");
				w.write(getVendor().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
				w.write("\"");
			}
			w.write(">");
			w.newLine();

			// The description element is left out when the text is null or empty.
			if (getDescriptionText() != null && getDescriptionText().length() > 0) {
				w.write("    <description>");
				w.write(getDescriptionText().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
				w.write("</description>");
				w.newLine();
			}

			// write the included features
			for (BasicComponentInfo include : getIncludes()) {
				w.write("    <includes id=\"");
				w.write(include.getComponentID().toString());
				w.write("\" version=\"");
				w.write(include.getVersion().toString());
				w.write("\"/>");
				w.newLine();
			}

			// write the dependencies
			List<ReleaseUnitDependency> dependencies = getDependencies();
			// The requires element appears only when at least one dependency exists. The null test
			// never fails, because the getter creates the list.
			if (dependencies != null && dependencies.size() > 0) {
				w.write("    <requires>");
				w.newLine();
				for (ReleaseUnitDependency d : dependencies) {
					w.write("        <import ");
					w.write(d.isFeatureDependency() ? "feature" : "plugin");
					w.write("=\"");
					w.write(d.getComponentID().toString());
					w.write("\"");
				    w.write(" version=\"");
				    w.write(d.getRangeLow().toString());
				    w.write("\"");
				    w.write(" match=\"");
				    // The match rule comes from the version range. Equal bounds give "perfect".
				    // The same major with low < high gives "equivalent" (1.2.0 to 1.5.0). The next
				    // major up gives "compatible" (1.2.0 to 2.0.0). Anything else, including low
				    // above high, gives "greaterOrEqual". Only the low bound is written as the
				    // version. getRangeHigh must be non-null.
				    if (d.getRangeHigh().equals(d.getRangeLow())) {
				    	w.write("perfect");
				    } else if (d.getRangeLow().getMajor() == d.getRangeHigh().getMajor() && d.getRangeLow().compareTo(d.getRangeHigh()) < 0) {
				    	w.write("equivalent");
				    } else if (d.getRangeLow().getMajor() + 1 == d.getRangeHigh().getMajor() && d.getRangeLow().compareTo(d.getRangeHigh()) < 0) {
				    	w.write("compatible");
				    } else {
				    	w.write("greaterOrEqual");
				    }
				    w.write("\"/>");
				    w.newLine();		
				}
				w.write("    </requires>");
				w.newLine();
			}

			// write the bundles
			List<BasicComponentInfo> bundles = getBundles();
			if (bundles != null && bundles.size() > 0) {
				for (BasicComponentInfo bundle : bundles) {
					w.write("    <plugin id=\"");
					w.write(bundle.getComponentID().toString());
					w.write("\"");
					w.write(" version=\"");
					w.write(bundle.getVersion().toString());
					w.write("\"");
					w.write("/>");
					w.newLine();
				}
			}

			w.write("</feature>");
			w.newLine();
			// Closed here, so an error while flushing buffered output on close is reported.
			w.close();
		} finally {
			try {
				// After a failed write, close errors are swallowed so they cannot replace the
				// write's exception. Closing again after the close above does nothing.
				w.close();
			} catch (java.io.IOException ex) {}
		}
	}

	private List<BasicComponentInfo> bundles;
	private List<BasicComponentInfo> includes;
	private List<ReleaseUnitDependency> dependencies;
	private ComponentID brandingPlugin;
	private String descriptionURL;
	private String copyrightText;
	private String copyrightURL;
	private String licenseText;
	private String licenseURL;
	private String updateURL;
	private List<String> discoveryURLs;
}
