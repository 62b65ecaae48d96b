/*
 * Collects the plugin jars named by a feature descriptor and unzips them all into one directory,
 * then writes a bnd file for the combined bundle. For a plugin element with unpack="true", the
 * jars directly inside directory sourceDir/id_version are taken; otherwise the single file
 * sourceDir/id_version.jar is used. merge unzips them in the descriptor's order.
 */
package com.tibco.devtools.mergeru.impl;

import com.tibco.devtools.mergeru.helper.FileHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class MergingPlugins implements GenerateBndFile {
	private File bndFile;
	private File artifacts;
	private File destDir;
	private File sourceDir;
	private File properFeatureXML;

	public MergingPlugins(File sourceDir, File destDir,
			File properFeatureXML, File bndFile, File artifacts) {
		this.sourceDir = sourceDir;
		this.destDir = destDir;
		this.artifacts = artifacts;
		this.bndFile = bndFile;
		this.properFeatureXML = properFeatureXML;
	}

	public void merge() throws IOException, JDOMException {
		for (File jar : getJars()) {
			FileHelper.unzip(jar, destDir);
		}
	}

	@SuppressWarnings("unchecked")
	private List<File> getJars() throws JDOMException, IOException {
		List<File> pluginJars = new ArrayList<File>();
		List<Element> pluginNodes = new SAXBuilder().build(
				properFeatureXML).getRootElement().getChildren("plugin");
		for (Element element : pluginNodes) {
			if ("true".equals(element.getAttributeValue("unpack"))) {
				String dir = String.format("%s_%s", element
						.getAttributeValue("id"), element
						.getAttributeValue("version"));
				pluginJars.addAll(getJars(new File(sourceDir, dir)));
			} else {
				String packedJar = String.format("%s_%s.jar", element
						.getAttributeValue("id"), element
						.getAttributeValue("version"));
				pluginJars.add(new File(sourceDir, packedJar));
			}
		}
		return pluginJars;
	}

	private List<File> getJars(File dir) {
		File[] unpackJars = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				// The .jar suffix is matched without regard to case, and subdirectories are not
				// searched.
				if (pathname.getName().toLowerCase().endsWith(".jar"))
					return true;
				return false;
			}
		});
		// The directory must exist, because listFiles returns null otherwise and Arrays.asList
		// then throws NullPointerException.
		return Arrays.asList(unpackJars);
	}

	public void generateBnd(String pluginName) throws IOException {
		// copy the bnd file to artifacts/bnd.bnd and append the bundle
		// headers taken from "<id>_<version>", split at the underscore that starts the version
		String[] idAndVersion = pluginName.split("_(?=\\d+(\\.\\d+){0,2}(\\.[\\w-]+)?$)", 2);
		String pluginID = idAndVersion[0];
		String pluginVersion = idAndVersion[1];

		File newBndFile = new File(artifacts, "bnd.bnd");
		FileHelper.copy(bndFile, newBndFile);
		BufferedWriter bndWriter = new BufferedWriter(new FileWriter(newBndFile,
				true));
		try {
			// The leading newline keeps the first header off the copied file's last line when that
			// line has no line break; the final header is written without a trailing newline.
			bndWriter.write("\n");
			bndWriter
					.write("Bundle-SymbolicName: " + pluginID + "\n");
			bndWriter.write("Bundle-Version: " + pluginVersion + "\n");
			bndWriter.write("Private-Package: *");
		} finally {
			bndWriter.close();
		}
	}

}
