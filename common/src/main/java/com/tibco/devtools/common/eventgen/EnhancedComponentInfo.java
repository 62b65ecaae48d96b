package com.tibco.devtools.common.eventgen;

/**
 * The properties of a bundle or a release unit beyond its id and version: the name, vendor and
 * description text shown to users. Equality stays that of BasicComponentInfo.
 */
public class EnhancedComponentInfo extends BasicComponentInfo {

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getDescriptionText() {
		return descriptionText;
	}

	public void setDescriptionText(String descriptionText) {
		this.descriptionText = descriptionText;
	}

	
	/**
	 * instance variables
	 */
	private String name;				// the name (label) of this component
	private String vendor;				// the vendor (provider) of this component
	private String descriptionText;		// the description of this component
}
