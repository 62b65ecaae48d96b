/*
 * Collects bundle files and directories, searching directories recursively, and hands out each
 * pending file once in insertion order. Adds go into a linked set, hasNext snapshots that set into
 * a list, and nextFile takes items from the front of that list.
 */
package com.tibco.devtools.common.iterator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;

public class BundleIterator extends BasicIterator
{
	/**
	 * Adds a single bundle to the list.
	 */
	public void addBundle(File file) {
		// A file that is already pending is skipped, so a bundle reached twice is returned once.
		// Clearing the list makes hasNext rebuild it from the set.
		if (!pendingSet.contains(file) && file.exists() && isValid(file)) {
			pendingSet.add(file);
			pendingList = null;
		}
	}

	/**
	 * Adds either a single bundle or an entire directory or bundles to the list.
	 */
	public void addBundleOrDirectory(File bundleOrDirectory) {
		if (bundleOrDirectory == null || !bundleOrDirectory.exists()) {
			// no-op
		} else if (isValid(bundleOrDirectory)) {
			// A directory that is itself a bundle is added whole, and its contents are not
			// searched.
			addBundle(bundleOrDirectory); 
		} else if (bundleOrDirectory.isDirectory()) {
			addDirectory(bundleOrDirectory);
		}
	}

	public boolean hasNext() {
		if (pendingList == null) {
			pendingList = new ArrayList<File>(pendingSet);
		}
		return !pendingList.isEmpty();
	}

	public File nextFile() {
		if (hasNext()) {
			File f = pendingList.remove(0);
			pendingSet.remove(f);
			return f;
		}
		throw new NoSuchElementException();
	}
	
	protected boolean isValid(File file) {
		return file.getName().endsWith(".jar") ||
			file.isDirectory() && (
				new File(file, "META-INF/MANIFEST.MF").exists() ||
				new File(file, "plugin.xml").exists()
		    );
	}

	private void addDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			addBundleOrDirectory(file);
		}
	}

	private LinkedHashSet<File> pendingSet = new LinkedHashSet<File>();
	private ArrayList<File> pendingList;
}
