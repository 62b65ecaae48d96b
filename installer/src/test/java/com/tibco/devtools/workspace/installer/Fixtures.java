package com.tibco.devtools.workspace.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.tibco.devtools.builder.eclipse.EclipseRuntime;

/**
 * Test data: file: update sites with feature and plug-in jars, feature.xml files, a fake
 * Eclipse launcher, a real Eclipse 3.3, and running CommandLine in its own JVM.
 */
final class Fixtures {

	static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}

	static String featureXml(String id, String version, String body) {
		return "<?xml version=\"1.0\"?>\n<feature id=\"" + id + "\" version=\"" + version + "\">" + body + "</feature>";
	}

	/** A requires element importing each "id version match" triple. */
	static String requires(String... imports) {
		StringBuilder buf = new StringBuilder("<requires>");
		for (String imp : imports) {
			String[] p = imp.split(" ");
			buf.append("<import feature=\"" + p[0] + "\" version=\"" + p[1] + "\" match=\"" + p[2] + "\"/>");
		}
		return buf.append("</requires>").toString();
	}

	/** Adds a feature jar, and a jar for each plug-in it lists, to the site, and lists it in site.xml. */
	static void feature(File site, String id, String version, String body) throws IOException {
		jar(new File(site, "features/" + id + "_" + version + ".jar"), "feature.xml", featureXml(id, version, body));
		Matcher m = Pattern.compile("<plugin id=\"([^\"]+)\" version=\"([^\"]+)\"").matcher(body);
		while (m.find()) {
			jar(new File(site, "plugins/" + m.group(1) + "_" + m.group(2) + ".jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n");
		}
		List<String> names = new ArrayList<String>(Arrays.asList(new File(site, "features").list()));
		StringBuilder xml = new StringBuilder("<site>\n");
		for (String name : names) {
			String[] idVersion = name.substring(0, name.length() - 4).split("_", 2);
			xml.append("<feature url=\"features/" + name + "\" id=\"" + idVersion[0] + "\" version=\"" + idVersion[1] + "\"/>\n");
		}
		write(new File(site, "site.xml"), xml.append("</site>\n").toString());
	}

	/**
	 * The site used by the install tests: lib.a 1.0.0, 1.5.0 (importing lib.b) and 2.0.0, and
	 * lib.b with a packed plug-in and a plug-in for win32 only.
	 */
	static File standardSite(File dir) throws IOException {
		File site = new File(dir, "site");
		feature(site, "lib.a", "1.0.0", "<plugin id=\"lib.a.plugin\" version=\"1.0.0\"/>");
		feature(site, "lib.a", "1.5.0", "<plugin id=\"lib.a.plugin\" version=\"1.5.0\"/>" + requires("lib.b 1.0.0 compatible"));
		feature(site, "lib.a", "2.0.0", "");
		feature(site, "lib.b", "1.0.0", "<plugin id=\"lib.b.plugin\" version=\"1.0.0\" unpack=\"false\"/>"
				+ "<plugin id=\"lib.b.win\" version=\"1.0.0\" os=\"win32\"/>");
		return site;
	}

	static void jar(File file, String entry, String contents) throws IOException {
		file.getParentFile().mkdirs();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
		zos.putNextEntry(new ZipEntry(entry));
		zos.write(contents.getBytes("UTF-8"));
		zos.close();
	}

	/**
	 * Writes an "eclipse" launcher into the folder that records its arguments in launch.args,
	 * copies its last argument (the configuration XML) to launch.xml, and exits with 3.
	 */
	static File fakeEclipse(File eclipse) throws IOException {
		File launcher = write(new File(eclipse, "eclipse"), "#!/bin/sh\nd=$(dirname \"$0\")\n"
				+ "printf '%s\\n' \"$@\" > \"$d/launch.args\"\nfor a; do last=$a; done\ncp \"$last\" \"$d/launch.xml\"\nexit 3\n");
		launcher.setExecutable(true);
		new File(eclipse, "features").mkdirs();
		return eclipse;
	}

	/**
	 * A real Eclipse 3.3 in the folder, laid out as a user's (plugins/ with the launcher), holding
	 * the given bundles.
	 */
	static File realEclipse(File eclipse, File... bundles) throws Exception {
		return EclipseRuntime.assemble(eclipse, bundles).getHome();
	}

	/** This module's classes as the bundle com.tibco.devtools.workspace.installer. */
	static final File INSTALLER_BUNDLE = new File("target/classes");

	/** Makes the folder an Eclipse project of that name. */
	static void eclipseProject(File folder, String name) throws IOException {
		write(new File(folder, ".project"), "<?xml version=\"1.0\"?>\n<projectDescription><name>" + name
				+ "</name><comment/><projects/><buildSpec/><natures/></projectDescription>\n");
	}

	/** Whether the workspace holds the project at the folder. */
	static boolean inWorkspace(File workspace, String name, File folder) throws IOException {
		File location = new File(workspace, ".metadata/.plugins/org.eclipse.core.resources/.projects/" + name + "/.location");
		return location.isFile() && new String(Files.readAllBytes(location.toPath()), "ISO-8859-1").contains(folder.toURI().toString().replaceAll("/$", ""));
	}

	/** The exit code and output of a run of CommandLine in its own JVM, with user.home set to home. */
	static final class Run {
		int exitCode;
		String output;
	}

	static Run commandLine(File home, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), CommandLine.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Run run = new Run();
		run.output = new String(process.getInputStream().readAllBytes());
		run.exitCode = process.waitFor();
		System.out.println(run.output);
		return run;
	}

	private Fixtures() {
	}
}
