/*
 * Gathers jar, zip and mar files from the given files and directories, searching directories
 * recursively, and returns each pending file once. The order comes from the HashSet snapshot taken
 * by hasNext, so it is not insertion order.
 */
package com.tibco.devtools.common.iterator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.NoSuchElementException;

public class JarIterator extends BasicIterator
{
	/**
	 * Adds a single jar to the list.
	 */
	public void addFile(File file) {
		if (!pendingSet.contains(file) && file.exists() && isJar(file)) {
			pendingSet.add(file);
			pendingList = null;
		}
	}

	/**
	 * Adds either a single jar or an entire directory or jars to the list.
	 */
	public void addFileOrDirectory(File fileOrDirectory) {
		if (fileOrDirectory == null || !fileOrDirectory.exists()) {
			// no-op
		} else if (isJar(fileOrDirectory)) {
			addFile(fileOrDirectory); 
		} else if (fileOrDirectory.isDirectory()) {
			addDirectory(fileOrDirectory);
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
			// Because the file is also removed from the set, it can be added and returned again
			// later.
			File f = pendingList.remove(0);
			pendingSet.remove(f);
			return f;
		}
		throw new NoSuchElementException();
	}
	
	/**
	 * Matching is by a case-sensitive name suffix only, so a directory named like x.jar is treated
	 * as a jar.
	 */
	private boolean isJar(File file) {
		return file.getName().endsWith(".jar") ||
			file.getName().endsWith(".zip") ||
			file.getName().endsWith(".mar");
	}

	private void addDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			addFileOrDirectory(file);
		}
	}

	private HashSet<File> pendingSet = new HashSet<File>();
	private ArrayList<File> pendingList;
}
