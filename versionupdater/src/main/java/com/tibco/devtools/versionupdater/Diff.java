/*
 * Compares two directory trees by relative path and reports what it finds to a DiffListener. The
 * path-list compare pairs names found on both sides. It recurses into shared subdirectories,
 * passing child names prefixed with the parent path, checks shared regular files with isDifferent,
 * and reports every other name as an orphan. The two-directory overload checks its arguments and
 * starts the walk from each directory's listing.
 */
package com.tibco.devtools.versionupdater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Diff {
	
	/**
	 * dirA and dirB stay the tree roots through the recursion, so each name is a path relative to
	 * them. Example: A holds x and sub/y, B holds sub/y and z; x is an orphan of A, sub is
	 * recursed into, and z is an orphan of B.
	 */
	public static void compare(File dirA, String[] filesInDirA, File dirB, String[] filesInDirB, DiffListener listener) throws IOException {
		// Create lists of files and crossed off as you process the list
		List<String> filesInDirAList = createList(filesInDirA);
		List<String> filesInDirBList = createList(filesInDirB);
		
		while (filesInDirAList.size() > 0) {
			String file = filesInDirAList.remove(0);
			// Removing the name from B's list marks it matched, so the second loop sees only names
			// that B has and A lacks.
			if (filesInDirBList.remove(file)) {
				File fileA = new File(dirA, file);
				if (!fileA.exists()) {
					throw new IOException("File " + file + " in directory " + dirA.getPath() + " doesn't exist");					
				}
				File fileB = new File(dirB, file);
				if (!fileB.exists()) {
					throw new IOException("File " + file + " in directory " + dirB.getPath() + " doesn't exist");					
				}
				if (fileA.isFile() && fileB.isFile()) {
					if (isDifferent(fileA, fileB)) {
						listener.foundDifference(file);
					}
				} else if (fileA.isDirectory() && fileB.isDirectory()) {
					String[] filesInA = fileA.list();
					String[] subFilesInDirA = new String[filesInA.length];
					for (int i = 0; i < filesInA.length; i++) {
						// The child name keeps its parent path, so the recursive call still
						// resolves it against the original root.
						subFilesInDirA[i] = file + File.separatorChar + filesInA[i];
					}

					String[] filesInB = fileB.list();
					String[] subFilesInDirB = new String[filesInB.length];
					for (int i = 0; i < filesInB.length; i++) {
						subFilesInDirB[i] = file + File.separatorChar + filesInB[i];
					}
					
					compare(dirA, subFilesInDirA, dirB, subFilesInDirB, listener);
				} else {
					// A file on one side and a directory on the other counts as an orphan in both
					// trees.
					listener.foundOrphan(dirA, file);
					listener.foundOrphan(dirB, file);
				}
			} else {
				listener.foundOrphan(dirA, file);
			}
		}

		while (filesInDirBList.size() > 0) {
			String file = filesInDirBList.remove(0);
			listener.foundOrphan(dirB, file);
		}
	}
	
	/**
	 * Both arguments must be directories, or IOException is thrown before any listener call.
	 */
	public static void compare(File dirA, File dirB, DiffListener listener) throws IOException {
		if (!dirA.isDirectory()) {
			throw new IOException("File " + dirA.getPath() + " is not a directory");
		}
		if (!dirB.isDirectory()) {
			throw new IOException("File " + dirB.getPath() + " is not a directory");
		}
		
		String[] subFilesInDirA = dirA.list();
		String[] subFilesInDirB = dirB.list();
		compare(dirA, subFilesInDirA, dirB, subFilesInDirB, listener);
	}

	private static List<String> createList(String[] strings) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < strings.length; i++) {
			list.add(strings[i]);
		}
		return list;
	}
	
	/**
	 * Returns true as soon as the lengths or any 512-byte chunk differ, and false once both
	 * streams end together.
	 */
	public static boolean isDifferent(File fileA, File fileB) throws IOException {
		if (!fileA.isFile()) {
			throw new IOException("File " + fileA.getPath() + " is not a regular file");
		}
		if (!fileB.isFile()) {
			throw new IOException("File " + fileB.getPath() + " is not a regular file");
		}

		// The two files aren't the same length.
		if (fileA.length() != fileB.length()) {
			return true;
		}

		BufferedInputStream inFile1 = null;
		BufferedInputStream inFile2 = null;

		try {
			inFile1 = new BufferedInputStream(new FileInputStream(fileA));
			inFile2 = new BufferedInputStream(new FileInputStream(fileB));

			byte[] buf1 = new byte[512];
			byte[] buf2 = new byte[512];

			while (true) {
				int realLength1 = inFile1.read(buf1);
				int realLength2 = inFile2.read(buf2);

				// Check if length read is different.
				if (realLength1 != realLength2) {
					// Don't even need to compare buffers; should never happen
					return true;
				}

				// All files have been read.
				if ((realLength1 <= 0) || (realLength2 <= 0)) {
					// A count of -1 means both streams ended at the same point with no mismatch.
					break;
				}

				if (!Arrays.equals(buf1, buf2)) {
					return true;
				}
			}
		} finally {
			// Close the file handles.

			if (inFile1 != null) {
				// Close failures are swallowed so they cannot replace the result or an exception
				// already in flight.
				try {
					inFile1.close();
				} catch (IOException ex) {
					// DO NOTHING
				}
			}
				
			if (inFile2 != null) {
				try {
					inFile2.close();
				} catch (IOException ex) {
					// DO NOTHING
				}
			}
		}

		return false;
	}
}
