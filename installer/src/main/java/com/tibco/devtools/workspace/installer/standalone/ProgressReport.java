package com.tibco.devtools.workspace.installer.standalone;

/**
 * Receives progress messages; a child report nests its messages under a heading.
 */
public interface ProgressReport {
	void message(String message);

	ProgressReport createChild(String message);
}
