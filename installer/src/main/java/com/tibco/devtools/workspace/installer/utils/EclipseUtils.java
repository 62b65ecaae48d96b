package com.tibco.devtools.workspace.installer.utils;

import com.tibco.devtools.workspace.installer.ConfigFromXml;
import com.tibco.devtools.workspace.installer.WorkspaceInstallConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Prepares and starts Eclipse: extension locations, configuration folders, shortcuts, the
 * configuration XML read by the installer's Eclipse applications, and the launch.
 */
public class EclipseUtils {

	/**
	 * Creates an Eclipse folder: features and plugins, and with isExtension the marker file
	 * that makes it an extension location.
	 */
	public static void createEclipseFolder(File eclipseFolder, boolean isExtension) throws IOException {
		FileUtils.createDirectories(new File(eclipseFolder, "features"));
		FileUtils.createDirectories(new File(eclipseFolder, "plugins"));
		File marker = new File(eclipseFolder, ".eclipseextension");
		if (isExtension && !marker.isFile()) {
			PrintWriter writer = new PrintWriter(new FileWriter(marker));
			writer.println("id=org.eclipse.platform");
			writer.println("name=Eclipse Platform");
			writer.println("version=3.3.0");
			writer.close();
		}
	}

	/**
	 * Writes an Eclipse configuration folder: the base Eclipse's config.ini with the workspace as
	 * instance area, and a platform.xml in which the Eclipse, the extension location and the
	 * tools extension location (when given) are the configured sites.  The extension location is
	 * created when missing, since a configured site must exist.
	 */
	public static void createConfigFolder(File eclipseLocation, File configLocation,
			File extensionLocation, File workspaceLocation, File toolsExtensionLocation) throws IOException {
		FileUtils.createDirectories(new File(configLocation, "org.eclipse.update"));
		createEclipseFolder(extensionLocation, true);
		File baseIni = new File(eclipseLocation, "configuration/config.ini");
		PrintWriter ini = new PrintWriter(new FileWriter(new File(configLocation, "config.ini")));
		if (baseIni.isFile()) {
			for (String line : Files.readAllLines(baseIni.toPath())) {
				if (!line.startsWith("osgi.instance.area=")) {
					ini.println(line);
				}
			}
		}
		ini.println("osgi.instance.area=" + workspaceLocation.toURI().toURL());
		ini.close();

		PrintWriter platform = new PrintWriter(new FileWriter(new File(configLocation, "org.eclipse.update/platform.xml")));
		platform.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		platform.println("<config date=\"" + System.currentTimeMillis() + "\" transient=\"false\" version=\"3.0\">");
		List<String> sites = new ArrayList<String>();
		sites.add("platform:/base/");
		for (File site : new File[] { extensionLocation, toolsExtensionLocation }) {
			if (site != null) {
				sites.add(site.getAbsoluteFile().toURI().toURL().toString());
			}
		}
		for (String site : sites) {
			platform.println("<site enabled=\"true\" policy=\"USER-EXCLUDE\" updateable=\"true\" url=\"" + site + "\">");
			platform.println("</site>");
		}
		platform.println("</config>");
		platform.close();
	}

	/**
	 * Writes a script into outputFolder that starts the Eclipse with the configuration: name.bat
	 * on Windows, an executable name.sh elsewhere.
	 */
	public static void createOsShortcut(String name, File eclipseLocation, File configLocation,
			File outputFolder) throws IOException {
		FileUtils.createDirectories(outputFolder);
		boolean isWindows = File.separatorChar == '\\';
		File shortcut = new File(outputFolder, name + (isWindows ? ".bat" : ".sh"));
		PrintWriter writer = new PrintWriter(new FileWriter(shortcut));
		if (isWindows) {
			writer.println("start \"\" \"" + new File(eclipseLocation, "eclipse.exe") + "\" -configuration \"" + configLocation + "\" %*");
		} else {
			writer.println("#!/bin/sh");
			writer.println("exec \"" + new File(eclipseLocation, "eclipse") + "\" -configuration \"" + configLocation + "\" \"$@\"");
		}
		writer.close();
		shortcut.setExecutable(true);
	}

	/**
	 * Writes the configuration as the XML that ConfigFromXml reads, into a new file in the
	 * output folder.
	 * @return the file written.
	 */
	public static File createWorkspaceInstallConfigXml(WorkspaceInstallConfig config) throws IOException {
		Document doc = DomUtilities.getNamespaceAwareDocumentBuilder().newDocument();
		Element root = doc.createElementNS(ConfigFromXml.NAMESPACE, "workspaceInstallConfig");
		doc.appendChild(root);
		addElement(root, "matchLatest", Boolean.toString(config.isMatchingLatest()));
		addElement(root, "extensionLocation", config.getEclipseExtensionLocation());
		if (config.getToolsExtensionLocation() != null) {
			addElement(root, "toolsLocation", config.getToolsExtensionLocation());
		}
		addElement(root, "localSiteCache", config.getLocalSiteCache());
		if (config.getFeatureOrderOutputFile() != null) {
			addElement(root, "featureOrderOutput", config.getFeatureOrderOutputFile());
		}
		addElement(root, "outputFolder", config.getOutputFolder());
		addElements(root, "featureSearchPath", config.getFeatureSearchPath());
		addElements(root, "otherFeature", config.getOtherFeatures());
		addElements(root, "projectSearchPath", config.getProjectSearchPath());
		addElements(root, "testFeature", config.getTestFeatures());
		addElements(root, "excludedFromBuildFeatures", config.getExcludedFromBuildFeatures());
		addElements(root, "updateSite", config.getUpdateSites());

		FileUtils.createDirectories(config.getOutputFolder());
		File result = File.createTempFile("workspaceInstallConfig", ".xml", config.getOutputFolder());
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(result));
		} catch (TransformerException e) {
			throw new IOException("Unable to write " + result, e);
		}
		return result;
	}

	private static void addElements(Element parent, String name, List<?> values) {
		if (values != null) {
			for (Object value : values) {
				addElement(parent, name, value);
			}
		}
	}

	private static void addElement(Element parent, String name, Object value) {
		Element elem = parent.getOwnerDocument().createElementNS(ConfigFromXml.NAMESPACE, name);
		elem.setTextContent(value != null ? value.toString() : "");
		parent.appendChild(elem);
	}

	/**
	 * Runs an application of the Eclipse at eclipseLocation on the workspace, with the given
	 * configuration folder, passing it the configuration XML, and waits for it.  The launcher is
	 * the Eclipse's own executable, or else its equinox launcher jar run by this Java.
	 * @return the exit code of Eclipse.
	 */
	public static int launchEclipse(File configXml, File eclipseLocation, boolean isDebug,
			File workspaceLocation, File configLocation, String applicationId)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		File executable = new File(eclipseLocation, File.separatorChar == '\\' ? "eclipsec.exe" : "eclipse");
		if (executable.isFile()) {
			command.add(executable.getAbsolutePath());
		} else {
			File[] launchers = new File(eclipseLocation, "plugins").listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith("org.eclipse.equinox.launcher_") && name.endsWith(".jar");
				}
			});
			if (launchers == null || launchers.length == 0) {
				throw new IOException("No Eclipse launcher found in " + eclipseLocation);
			}
			command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
			command.add("-jar");
			command.add(launchers[0].getAbsolutePath());
		}
		command.add("-nosplash");
		command.add("-application");
		command.add(applicationId);
		command.add("-configuration");
		command.add(configLocation.getAbsolutePath());
		command.add("-data");
		command.add(workspaceLocation.getAbsolutePath());
		if (isDebug) {
			command.add("-debug");
			command.add("-consoleLog");
		}
		command.add(configXml.getAbsolutePath());
		System.out.println("Launching " + command);
		return executeProcessAndCaptureOutput(new ProcessBuilder(command));
	}

	/**
	 * Runs the process, copying its output (and error output) to System.out.
	 * @return its exit code.
	 */
	public static int executeProcessAndCaptureOutput(ProcessBuilder procBuilder)
			throws IOException, InterruptedException {
		procBuilder.redirectErrorStream(true);
		Process process = procBuilder.start();
		process.getOutputStream().close();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			System.out.println(line);
		}
		return process.waitFor();
	}
}
