package com.tibco.devtools.workspace.installer.utils;

import com.tibco.devtools.workspace.installer.standalone.FeatureDescriptor;
import com.tibco.devtools.workspace.installer.standalone.PluginReference;
import com.tibco.devtools.workspace.installer.standalone.VersionedTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Maintains a local update site: a folder with features/*.jar, plugins/*.jar and a site.xml
 * listing the features.
 */
public class SiteUtilities {

	/**
	 * Writes the site.xml of the site folder anew from the feature jars in its features folder.
	 */
	public static void rewriteSiteXml(File siteDir) throws IOException {
		File[] jars = new File(siteDir, "features").listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		if (jars == null) {
			jars = new File[0];
		}
		Arrays.sort(jars);
		PrintWriter writer = new PrintWriter(new FileWriter(new File(siteDir, "site.xml")));
		try {
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writer.println("<site>");
			for (File jar : jars) {
				VersionedTarget target = readFeatureJar(jar).getTarget();
				writer.println("   <feature url=\"features/" + jar.getName() + "\" id=\""
						+ target.getTargetId() + "\" version=\"" + target.getVersion() + "\"/>");
			}
			writer.println("</site>");
		} finally {
			writer.close();
		}
	}

	/**
	 * Copies features installed in an extension location, with their plug-ins, into a local
	 * update site as jars, and rewrites its site.xml.  Jars already in the site are kept.
	 * @param cache : the local site folder.
	 * @param extensionLoc : the extension location (the folder holding features and plugins).
	 * @param featureIds : the features to copy, or null for all of them.
	 */
	public static void cacheFeaturesFromExtensionLoc(File cache, File extensionLoc,
			List<String> featureIds) throws IOException {
		FileUtils.createDirectories(new File(cache, "features"));
		FileUtils.createDirectories(new File(cache, "plugins"));
		File[] featureDirs = new File(extensionLoc, "features").listFiles();
		for (File featureDir : (featureDirs != null) ? featureDirs : new File[0]) {
			FeatureDescriptor desc = FeatureDescriptor.fromFile(new File(featureDir, "feature.xml"));
			if (desc == null
					|| (featureIds != null && !featureIds.contains(desc.getTarget().getTargetId()))) {
				continue;
			}
			System.out.println("Caching " + desc.getTarget());
			copyAsJar(featureDir, new File(cache, "features/" + desc.getTarget() + ".jar"));
			for (PluginReference plugin : desc.getPluginReferences()) {
				String name = plugin.toString();
				File pluginDir = new File(extensionLoc, "plugins/" + name);
				File pluginJar = new File(extensionLoc, "plugins/" + name + ".jar");
				copyAsJar(pluginDir.isDirectory() ? pluginDir : pluginJar,
						new File(cache, "plugins/" + name + ".jar"));
			}
		}
		rewriteSiteXml(cache);
	}

	private static FeatureDescriptor readFeatureJar(File jar) throws IOException {
		ZipFile zip = new ZipFile(jar);
		try {
			ZipEntry entry = zip.getEntry("feature.xml");
			if (entry == null) {
				throw new IOException("No feature.xml in " + jar);
			}
			return FeatureDescriptor.fromStream(zip.getInputStream(entry));
		} finally {
			zip.close();
		}
	}

	/**
	 * Copies a jar, or jars a folder, to target, unless target exists or source does not.
	 */
	private static void copyAsJar(File source, File target) throws IOException {
		if (target.exists() || !source.exists()) {
			return;
		}
		if (source.isFile()) {
			FileUtils.copyStreamToFile(new FileInputStream(source), target);
			return;
		}
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target));
		try {
			addToZip(zos, source, "");
		} finally {
			zos.close();
		}
	}

	private static void addToZip(ZipOutputStream zos, File folder, String prefix) throws IOException {
		for (File oneFile : folder.listFiles()) {
			String name = prefix + oneFile.getName();
			if (oneFile.isDirectory()) {
				zos.putNextEntry(new ZipEntry(name + "/"));
				addToZip(zos, oneFile, name + "/");
			} else {
				zos.putNextEntry(new ZipEntry(name));
				InputStream in = new FileInputStream(oneFile);
				try {
					in.transferTo(zos);
				} finally {
					in.close();
				}
			}
		}
	}
}
