/*
 * Uses the same traversal, but accepts jars and directories that contain feature.xml.
 */
package com.tibco.devtools.common.iterator;

import java.io.File;

public class FeatureIterator extends BundleIterator
{
	protected boolean isValid(File file)
	{
		return file.getName().endsWith(".jar") ||
			file.isDirectory() && new File(file, "feature.xml").exists();
	}
}
