package com.tibco.devtools.common.eventgen;

import java.io.IOException;
import java.io.InputStream;

/**
 * An abstract ZIP or JAR file entry.
 */
public abstract class ResourceEntry {
	/**
	 * Returns the entry name.
	 */
	public abstract String getName();

	/**
	 * Returns <code>true</code> if the entry represents a
	 * directory.
	 */
	public abstract boolean isDirectory();

	/**
	 * Returns an input stream representing the contents
	 * of the entry.
	 */
	public abstract InputStream getInputStream() throws IOException;
}
