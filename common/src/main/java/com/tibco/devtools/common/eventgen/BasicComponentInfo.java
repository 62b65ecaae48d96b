/*
 * Holds a component's ID, version and location as a mutable bean whose identity is the ID and
 * version only; location is ignored by equals and hashCode, so two entries at different locations
 * compare equal.
 */
package com.tibco.devtools.common.eventgen;

import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.util.ArraySupport;

import java.net.URI;

/**
 * The BasicComponentInfo class lists the
 * properties shared by all components.
 * 
 */
public class BasicComponentInfo {

	public ComponentID getComponentID() {
		return componentID;
	}

	public void setComponentID(ComponentID componentID) {
		this.componentID = componentID;
	}

	public VersionNumber getVersion() {
		return version;
	}

	public void setVersion(VersionNumber version) {
		this.version = version;
	}

	public URI getLocation() {
		return location;
	}

	public void setLocation(URI location) {
		this.location = location;
	}

	
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof BasicComponentInfo))
			return false;
		// IDs are compared through ArraySupport.equals and versions null-safely, so a null version
		// matches only another null version.
		if (ArraySupport.equals(componentID, ((BasicComponentInfo)o).getComponentID()) &&
			(version == null ? ((BasicComponentInfo)o).getVersion() == null
							 : version.equals(((BasicComponentInfo)o).getVersion())))
			return true;
		return false;
	}


	public int hashCode() {
		// Uses the same two fields that equals uses, XOR-ing their hashes with null counted as 0.
		return (componentID == null ? 0 : componentID.hashCode()) ^
			   (version == null ? 0 : version.hashCode());
	}

	
	public String toString() {
		// Renders "ID version" with placeholders for missing values, e.g. a null version gives
		// "<id> [no version]".
		return new StringBuilder(componentID == null ? "[no ID]" : componentID.toString()).append(' ')
																						  .append(version == null ? "[no version]" : version.toString())
																						  .toString();
	}

	
	/**
	 * instance variables
	 */
	private ComponentID componentID;		// the id of this component
	private VersionNumber version;			// the version of the component
	private URI location;					// the location of this component
}
