package com.tibco.devtools.workspace.installer.standalone;

import java.io.IOException;
import java.io.InputStream;

/**
 * Places installed files below a root, at paths relative to it.
 */
public interface FilePlacer {
	/** Expands the zip read from the stream into the folder at relPath. */
	void placeExpandedZip(String relPath, InputStream stream) throws IOException;

	/** Copies the stream to the file at relPath. */
	void placeFile(String relPath, InputStream stream) throws IOException;
}
