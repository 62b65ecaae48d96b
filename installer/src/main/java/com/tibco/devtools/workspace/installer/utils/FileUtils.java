package com.tibco.devtools.workspace.installer.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File and folder helpers.
 */
public class FileUtils {

	/**
	 * Creates the folder and its missing parents.
	 * @throws IOException if it is not a folder afterwards.
	 */
	public static void createDirectories(File folder) throws IOException {
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Unable to create folder " + folder);
		}
	}

	/**
	 * Deletes the file, ignoring any failure.
	 */
	public static void blindlyDelete(File file) {
		file.delete();
	}

	/**
	 * Deletes the folder and everything in it.
	 */
	public static void deleteFolder(File folder) {
		File[] contents = folder.listFiles();
		if (contents != null) {
			for (File oneFile : contents) {
				deleteFolder(oneFile);
			}
		}
		folder.delete();
	}

	/**
	 * Copies the stream to the file, creating its folder, and closes the stream.
	 */
	public static void copyStreamToFile(InputStream stream, File file) throws IOException {
		try {
			createDirectories(file.getAbsoluteFile().getParentFile());
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			try {
				stream.transferTo(out);
			} finally {
				out.close();
			}
		} finally {
			stream.close();
		}
	}

	/**
	 * Expands the zip file into the folder.
	 */
	public static void extractZipFile(File zipFile, File folder) throws IOException {
		extractZipStream(new FileInputStream(zipFile), folder);
	}

	/**
	 * Expands the zip read from the stream into the folder, and closes the stream.
	 */
	public static void extractZipStream(InputStream stream, File folder) throws IOException {
		ZipInputStream zis = new ZipInputStream(stream);
		try {
			createDirectories(folder);
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					createDirectories(target);
				} else {
					createDirectories(target.getParentFile());
					OutputStream out = new FileOutputStream(target);
					try {
						zis.transferTo(out);
					} finally {
						out.close();
					}
				}
			}
		} finally {
			zis.close();
		}
	}

	/**
	 * Resolves a path: an absolute one as it is, a relative one against base (or the current
	 * folder when base is null).
	 * @return the file, or null for a null path.
	 */
	public static File resolvePath(File base, String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		return (file.isAbsolute() || base == null) ? file.getAbsoluteFile() : new File(base, path);
	}

	/**
	 * Resolves each entry of a whitespace-delimited list of paths against base.
	 * @return the files; empty for a null list.
	 */
	public static List<File> fileListFromString(File base, String list) {
		List<File> result = new ArrayList<File>();
		if (list != null) {
			StringTokenizer tok = new StringTokenizer(list);
			while (tok.hasMoreTokens()) {
				result.add(resolvePath(base, tok.nextToken()));
			}
		}
		return result;
	}
}
