/*
 * Callbacks from Diff.compare for unmatched names and for differing file contents.
 */
package com.tibco.devtools.versionupdater;

import java.io.File;

public interface DiffListener {
	void foundOrphan(File directory, String filename);
	void foundDifference(String filename);
}
