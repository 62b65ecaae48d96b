/*
 * Adapts Iterator<File> so subclasses supply hasNext and nextFile; next delegates to nextFile, and
 * remove always throws UnsupportedOperationException.
 */
package com.tibco.devtools.common.iterator;

import java.io.File;
import java.util.Iterator;

/**
 * A common abstract base iterator superclass.
 */
public abstract class BasicIterator implements Iterator<File> {
	public abstract boolean hasNext();
	public abstract File nextFile();

	public File next() {
		return nextFile();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
