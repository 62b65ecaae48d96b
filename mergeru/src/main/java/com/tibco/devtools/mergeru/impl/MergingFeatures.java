/*
 * Places the plugins and the feature of a merged result, using mergedru/feature.xml.tmp.
 * movePlugin reads its plugin elements, cleans destDir/plugins and copies every entry of
 * sourcePluginsDir whose name starts with a listed id_version. When toUnpack is set, it then
 * unzips the copied files marked unpack="true". adjustFeatureXML puts the merged descriptor into
 * the first entry of destDir/features, either by rewriting the jar or by overwriting feature.xml
 * in the directory.
 */
package com.tibco.devtools.mergeru.impl;

import com.tibco.devtools.mergeru.helper.FileHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class MergingFeatures {
	private File properFeatureXML;
	private File sourcePluginsDir;
	private File destPluginsDir;
	private File destFeaturesDir;
	private boolean toUnpack;

	public MergingFeatures(File mergedru, File sourcePluginsDir,
			File destDir, boolean toUnpack) {
		this.sourcePluginsDir = sourcePluginsDir;
		properFeatureXML = new File(mergedru, "feature.xml.tmp");
		destPluginsDir = new File(destDir, "plugins");
		destFeaturesDir = new File(destDir, "features");
		this.toUnpack = toUnpack;
	}

	@SuppressWarnings("unchecked")
	public void movePlugin() throws JDOMException, IOException {
		List<String> includedPlugins = new ArrayList<String>();
		List<String> unpackedPlugins = new ArrayList<String>();
		List<Element> pluginNodes = new SAXBuilder()
				.build(properFeatureXML).getRootElement().getChildren("plugin");
		for (Element element : pluginNodes) {
			// The test is case-sensitive, so only the exact lowercase value true marks a plugin
			// for unpacking.
			if ("true".equals(element.getAttributeValue("unpack"))) {
				unpackedPlugins.add(String.format("%s_%s", element
						.getAttributeValue("id"), element
						.getAttributeValue("version")));
			}
			// Every plugin is copied, including those to unpack, because unpack works on the
			// copies in destPluginsDir.
			includedPlugins.add(String.format("%s_%s", element
					.getAttributeValue("id"), element
					.getAttributeValue("version")));
		}
		FileHelper.clean(destPluginsDir);
		copy(includedPlugins);
		if (toUnpack) {
			unpack(unpackedPlugins);
		}
	}

	public void adjustFeatureXML() throws IOException {
		// the first entry of the features dir is either a feature jar or a
		// feature dir
		File originalContent = destFeaturesDir.listFiles()[0];
		if (originalContent.isFile()) {
			// rewrite the jar with the merged feature.xml instead of unzipping it
			File newJar = File.createTempFile("mergeru", "xyz");
			copyAndAdjustJar(originalContent, newJar);
			originalContent.delete();
			FileHelper.copy(newJar, new File(originalContent.getAbsolutePath()));
		} else {
			// For a feature directory, feature.xml.tmp is copied straight over its feature.xml.
			FileHelper.copy(properFeatureXML, new File(originalContent,
					"feature.xml"));
		}
	}

	private void copyAndAdjustJar(File from, File to) throws IOException {
		ZipFile originalZip = new ZipFile(from);
		ZipOutputStream appendZip = new ZipOutputStream(new FileOutputStream(to));
		try {
			Enumeration<? extends ZipEntry> entries = originalZip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				// copy all entries except feature.xml, which is replaced below
				if (e.getName().equals("feature.xml"))
					continue;
				// the entry is compressed anew, so the source's compressed size no longer holds
				e.setCompressedSize(-1);
				appendZip.putNextEntry(e);
				if (!e.isDirectory()) {
					// Directory entries carry no data, so only file entries get their bytes
					// copied.
					copyStream(originalZip.getInputStream(e), appendZip);
				}
				appendZip.closeEntry();
			}
			// add the merged feature.xml
			ZipEntry e = new ZipEntry("feature.xml");
			appendZip.putNextEntry(e);
			appendZip.write(toBytes(properFeatureXML));
			appendZip.closeEntry();
		} finally {
			originalZip.close();
			appendZip.close();
		}
	}

	private void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		// Copies in 1 KB chunks until read reports the end of the stream with -1.
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	private byte[] toBytes(File from) throws IOException {
		RandomAccessFile file = new RandomAccessFile(from, "r");
		byte[] bytes = new byte[(int) file.length()];
		file.read(bytes);
		file.close();
		return bytes;
	}

	private void unpack(final List<String> unpackPlugins) throws JDOMException,
			IOException {
		// start unpack all plugins that should be unpacked
		File[] toUnzipPlugins = destPluginsDir.listFiles(new FileFilter() {
			public boolean accept(File fileName) {
				for (String name : unpackPlugins) {
					// a plugin copied in as a dir is unpacked already
					if (fileName.isFile() && fileName.getName().startsWith(name))
						return true;
				}
				return false;
			}
		});
		for (File aJar : toUnzipPlugins) {
			// Strips the extension at the last dot of the full path: /out/plugins/foo_1.0.0.jar
			// unzips into /out/plugins/foo_1.0.0, and the jar is then deleted.
			int index = aJar.getAbsolutePath().lastIndexOf(".");
			String name = aJar.getAbsolutePath().substring(0, index);
			FileHelper.unzip(aJar, new File(name));
			aJar.delete();
		}
	}

	private void copy(final List<String> plugins) throws IOException {
		File[] includedPlugins = sourcePluginsDir.listFiles(new FileFilter() {
			public boolean accept(File fileName) {
				for (String name : plugins) {
					// The match is by prefix, so a listed foo_1.0 also takes foo_1.0.jar, a
					// directory named foo_1.0 and foo_1.0.5.jar.
					if (fileName.getName().startsWith(name))
						return true;
				}
				return false;
			}
		});
		for (File aFile : includedPlugins) {
			FileHelper.copy(aFile, new File(destPluginsDir, aFile.getName()));
		}
	}
}
