package com.tibco.devtools.versionupdater;

import com.tibco.devtools.common.eventgen.ChangesFile;
import com.tibco.devtools.common.eventgen.EnhancedComponentInfo;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;

/**
 * Per-component record for the sweep. It is ordered by its component description so it can key a
 * TreeSet.
 */
public class VersionInfo implements Comparable<VersionInfo> {
	private File componentDir;
	private ChangesFile changes;
	private EnhancedComponentInfo componentDesc;
	private VersionNumber newVersion;
	
	public VersionInfo(String componentDir) {
		this.componentDir = new File(componentDir);
	}
	
	public int compareTo(VersionInfo vi) {
		// Two entries without a description compare equal. An entry with a description sorts after
		// one without.
		if ((vi != this) && (componentDesc != null || vi.componentDesc != null)) {

			if (componentDesc != null && vi.componentDesc == null) {
				return 1;
			} else if (componentDesc == null && vi.componentDesc != null) {
				return -1;
			}
			
			// Equal IDs fall back to version order, then to the kind of component, so a feature and
			// a bundle with the same ID and version are both kept. Equal kind, ID and version give 0,
			// so a TreeSet keeps only one of them.
			int diff = componentDesc.getComponentID().compareTo(vi.componentDesc.getComponentID());
			if (diff != 0) {
				return diff;
			} else {
				diff = componentDesc.getVersion().compareTo(vi.componentDesc.getVersion());
				return (diff != 0) ? diff : componentDesc.getClass().getName().compareTo(vi.componentDesc.getClass().getName());
			}	
		} else {
			return 0;			
		}
	}
	
	public File getComponentDir() {
		return componentDir;
	}

	public void setChanges(ChangesFile changes) {
		this.changes = changes;
	}
	
	public ChangesFile getChanges() {
		return changes;
	}
	
	public void setComponentDesc(EnhancedComponentInfo componentDesc) {
		this.componentDesc = componentDesc;
	}
	
	public EnhancedComponentInfo getComponentDesc() {
		return componentDesc;
	}
	
	public void setNewVersion(VersionNumber newVersion) {
		this.newVersion = newVersion;
	}
	
	public VersionNumber getNewVersion() {
		return newVersion;
	}
}
