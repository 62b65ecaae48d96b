package com.tibco.devtools.mergeru.helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File operations shared by the mergeru steps.
 */
public class FileHelper {

	/**
	 * Deletes everything inside dir, creating dir when it is missing.
	 */
	public static void clean(File dir) throws IOException {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		mkdirs(dir);
	}

	/**
	 * Copies a file, or a dir with all its content, overwriting the target and creating its parents.
	 */
	public static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			mkdirs(to);
			for (File child : from.listFiles()) {
				copy(child, new File(to, child.getName()));
			}
		} else {
			mkdirs(to.getParentFile());
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Extracts every entry of zip into destDir, overwriting existing files; the zip is closed
	 * afterwards, so the caller may delete it.
	 */
	public static void unzip(File zip, File destDir) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					mkdirs(target);
					continue;
				}
				mkdirs(target.getParentFile());
				InputStream input = zipFile.getInputStream(entry);
				try {
					Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					input.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}

	private static void delete(File file) throws IOException {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				delete(child);
			}
		}
		Files.delete(file.toPath());
	}

	private static void mkdirs(File dir) throws IOException {
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
	}
}
