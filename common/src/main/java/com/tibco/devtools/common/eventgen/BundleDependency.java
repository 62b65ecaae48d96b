package com.tibco.devtools.common.eventgen;

/**
 * Defaults are PRIVATE visibility and MANDATORY resolution, and toManifestForm leaves both out.
 */
public class BundleDependency extends ComponentDependency {

	/**
	 * Extended component dependency that adds bundling
	 * attributes: visibility and resolution
	 * 
	 */

	/**
	 * Visibility constant specifying that the dependency is
	 * re-exported.
	 */
	public static final String REEXPORT = "reexport";

	/**
	 * Visibility constant specifying that the dependency is
	 * not re-exported.  This is the default visibility.
	 */
	public static final String PRIVATE = "private";

	/**
	 * Constant specifying that the dependency is soft in that the target
	 * need not be satisfied in order for the bundle to be used.
	 */
	public static final String OPTIONAL = "optional";

	/**
	 * Constant specifying that the dependency is hard and that the target
	 * must be present for the bundle to be used.  This is the default
	 * resolution.
	 */
	public static final String MANDATORY = "mandatory";


	/**
	 * Returns the resolution of this dependency,
	 * {@link #MANDATORY} or {@link #OPTIONAL}.
	 * 
	 * @return
	 *           the resolution of this dependency
	 */
	public String getResolution() {
		return resolution;
	}


	/**
	 * Sets the resolution of this dependency, which
	 * should be {@link #MANDATORY} or {@link #OPTIONAL}.
	 * If no resolution is specified, this property
	 * takes the default value.
	 * 
	 * @param resolution
	 *           the resolution of this dependency
	 */
	public void setResolution(String resolution) {
		this.resolution = resolution;
	}


	/**
	 * Specifies if re-export of this dependency is
	 * allowed. 
	 * 
	 * @return Returns the value of the visibility 
	 * property, {@link #REEXPORT} if re-export of
	 * the dependency is allowed, {@link #PRIVATE} 
	 * otherwise. 
	 */
	public String getVisibility() {
		return visibility;
	}


	/**
	 *  Specifies if re-export of this dependency is
	 * allowed. 
	 *
	 * @param visibilty allows re-export of the dependency in the
	 * current component if this value is set to {@link #REEXPORT}. 
	 */
	public void setVisibility(String visibilty) {
		this.visibility = visibilty;
	}


	/**
	 * Returns the dependency in the form used by the
	 * Require-Bundle and Fragment-Host manifest headers
	 * 
	 * @return
	 *           the manifest form of this dependency
	 */
	public String toManifestForm() {
		StringBuffer sb = new StringBuffer();
		// A null component ID is written as "null" by StringBuffer.append.
		sb.append(this.getComponentID());
		// visibility and resolution must not be null here, or a NullPointerException is thrown; a
		// null can arrive through the setters. The comparison is case-sensitive, so "Private" is
		// written out.
		if (!this.visibility.equals(PRIVATE))
		{
			sb.append(";visibility:=\"");
			sb.append(this.visibility);    
			sb.append('"');
		}
		if (!this.resolution.equals(MANDATORY))
		{
			sb.append(";resolution:=\"");
			sb.append(this.resolution);    
			sb.append('"');
		}
		// The version range is always written, e.g.
		// my.id;resolution:="optional";bundle-version="<range>".
		sb.append(";bundle-version=\"");
		sb.append(this.versionRangeToString());
		sb.append('"');
		return sb.toString();
	}

	/** 
	 * Field visibility
	 */
	private String visibility = PRIVATE;
	
	
	/** 
	 * Field resolution
	 */
	private String resolution = MANDATORY;

}
