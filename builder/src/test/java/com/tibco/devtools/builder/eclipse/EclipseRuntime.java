package com.tibco.devtools.builder.eclipse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Test helper: a real headless Eclipse 3.3 assembled from Maven Central alone, for the jobs that
 * run inside Eclipse (applications, and Ant tasks run by org.eclipse.ant.core.antRunner).
 * <p>
 * The pinned bundles are taken from the local Maven repository (maven.repo.local, else
 * ~/.m2/repository) and fetched into it with "mvn dependency:get" when missing. icu4j and Ant are
 * no bundles there, so they are wrapped as com.ibm.icu and org.apache.ant. config.ini carries the
 * JavaSE-1.6 profile of the osgi jar, since Equinox 3.3 knows no profile for Java 17.
 */
public final class EclipseRuntime {

	private static final String[] BUNDLES = { "org.eclipse:osgi:3.3.0-v20070530",
			"org.eclipse.equinox:common:3.3.0-v20070426", "org.eclipse.equinox:registry:3.3.0-v20070522",
			"org.eclipse.equinox:preferences:3.2.100-v20070522", "org.eclipse.equinox:app:1.0.0-v20070606",
			"org.eclipse.core:runtime:3.3.100-v20070530", "org.eclipse.core:jobs:3.3.0-v20070423",
			"org.eclipse.core:contenttype:3.2.100-v20070319",
			"org.eclipse.core.runtime:compatibility:3.1.200-v20070502",
			"org.eclipse.core.runtime.compatibility:auth:3.2.100-v20070502",
			"org.eclipse.core:resources:3.3.0-v20070604", "org.eclipse.core:expressions:3.3.0-v20070606-0010",
			"org.eclipse.core:filesystem:1.1.0-v20070606", "org.eclipse.core:net:1.0.0-I20070531",
			"org.eclipse.core:variables:3.2.0-v20070426", "org.eclipse.ant:core:3.1.200-v20070522",
			"org.eclipse.update:core:3.2.100-v20070615", "org.eclipse.update:configurator:3.2.100-v20070615",
			"org.eclipse.pde:build:3.3.0-v20070612" };
	private static final String LAUNCHER = "org.eclipse.platform:org.eclipse.equinox.launcher:1.6.400";

	/** Exit code and console output of a launch. */
	public record Result(int exitCode, String output) {
	}

	private final File home;
	private final File launcher;

	private EclipseRuntime(File home, File launcher) {
		this.home = home;
		this.launcher = launcher;
	}

	/**
	 * Assembles an Eclipse in dir: plugins/ holds the pinned bundles and the given bundles (jars or
	 * bundle folders), configuration/config.ini starts them.
	 */
	public static EclipseRuntime assemble(File dir, File... bundles) throws IOException, InterruptedException {
		File plugins = new File(dir, "plugins");
		plugins.mkdirs();
		File osgi = null;
		for (String coords : BUNDLES) {
			File target = addBundle(plugins, artifact(coords));
			if (osgi == null)
				osgi = target;
		}
		wrap(new File(plugins, "com.ibm.icu_3.6.1.jar"), "com.ibm.icu", "3.6.1", artifact("com.ibm.icu:icu4j:3.6.1"));
		wrap(new File(plugins, "org.apache.ant_1.10.15.jar"), "org.apache.ant", "1.10.15",
				artifact("org.apache.ant:ant:1.10.15"), artifact("org.apache.ant:ant-launcher:1.10.15"));
		File launcher = addBundle(plugins, artifact(LAUNCHER));
		for (File bundle : bundles)
			addBundle(plugins, bundle);

		File configuration = new File(dir, "configuration");
		configuration.mkdirs();
		try (JarFile jar = new JarFile(osgi);
				FileOutputStream out = new FileOutputStream(new File(configuration, "config.ini"))) {
			out.write(("osgi.bundles=org.eclipse.equinox.common@2:start, org.eclipse.update.configurator@3:start, "
					+ "org.eclipse.core.runtime@start\nosgi.bundles.defaultStartLevel=4\n").getBytes("ISO-8859-1"));
			jar.getInputStream(jar.getEntry("JavaSE-1.6.profile")).transferTo(out);
		}
		return new EclipseRuntime(dir, launcher);
	}

	public File getHome() {
		return home;
	}

	/**
	 * Launches the application (its full id) with the given workspace and arguments, and waits for
	 * it to end.
	 */
	public Result launch(File workspace, String application, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-jar", launcher.getPath(), "-configuration", new File(home, "configuration").getPath(), "-data",
				workspace.getPath(), "-application", application));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getOutputStream().close();
		String output;
		try (InputStream in = process.getInputStream()) {
			output = new String(in.readAllBytes(), Charset.defaultCharset());
		}
		return new Result(process.waitFor(), output);
	}

	/**
	 * Writes a bundle jar without classes, or a bundle folder when the name does not end with .jar,
	 * whose manifest holds the given headers (name, value, ...).
	 */
	public static File bundle(File location, String... headers) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		for (int i = 0; i < headers.length; i += 2)
			manifest.getMainAttributes().putValue(headers[i], headers[i + 1]);
		location.getParentFile().mkdirs();
		if (location.getName().endsWith(".jar")) {
			new JarOutputStream(new FileOutputStream(location), manifest).close();
		} else {
			new File(location, "META-INF").mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(location, JarFile.MANIFEST_NAME))) {
				manifest.write(out);
			}
		}
		return location;
	}

	/** Copies a bundle jar or folder into plugins/ as symbolicName_version. */
	private static File addBundle(File plugins, File bundle) throws IOException {
		Manifest manifest;
		if (bundle.isDirectory()) {
			try (InputStream in = Files.newInputStream(bundle.toPath().resolve(JarFile.MANIFEST_NAME))) {
				manifest = new Manifest(in);
			}
		} else {
			try (JarFile jar = new JarFile(bundle)) {
				manifest = jar.getManifest();
			}
		}
		Attributes main = manifest.getMainAttributes();
		String name = main.getValue("Bundle-SymbolicName").split(";")[0].trim() + '_'
				+ main.getValue("Bundle-Version").trim();
		File target = new File(plugins, bundle.isDirectory() ? name : name + ".jar");
		if (!bundle.isDirectory()) {
			Files.copy(bundle.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return target;
		}
		Path from = bundle.toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path to = target.toPath().resolve(from.relativize(file).toString());
				if (Files.isDirectory(file))
					Files.createDirectories(to);
				else
					Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return target;
	}

	/** Writes a bundle that holds the given plain jars under lib/ and exports all their packages. */
	private static void wrap(File target, String symbolicName, String version, File... jars) throws IOException {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", symbolicName);
		main.putValue("Bundle-Version", version);
		TreeSet<String> packages = new TreeSet<String>();
		StringBuilder classPath = new StringBuilder();
		for (File jar : jars) {
			classPath.append(classPath.length() == 0 ? "" : ",").append("lib/").append(jar.getName());
			try (JarFile file = new JarFile(jar)) {
				file.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class") && n.contains("/"))
						.forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.')));
			}
		}
		main.putValue("Bundle-ClassPath", classPath.toString());
		main.putValue("Export-Package", String.join(",", packages));
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(target), manifest)) {
			for (File jar : jars) {
				out.putNextEntry(new JarEntry("lib/" + jar.getName()));
				Files.copy(jar.toPath(), out);
			}
		}
	}

	/** The jar of g:a:v in the local Maven repository, fetched from Maven Central when missing. */
	private static File artifact(String coords) throws IOException, InterruptedException {
		String[] gav = coords.split(":");
		File repository = new File(System.getProperty("maven.repo.local",
				System.getProperty("user.home") + "/.m2/repository"));
		File jar = new File(repository, gav[0].replace('.', '/') + '/' + gav[1] + '/' + gav[2] + '/' + gav[1] + '-'
				+ gav[2] + ".jar");
		if (!jar.isFile()) {
			Process mvn = new ProcessBuilder("mvn", "-B", "-q", "dependency:get", "-Dartifact=" + coords,
					"-Dtransitive=false", "-Dmaven.repo.local=" + repository).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			mvn.getOutputStream().close();
			if (mvn.waitFor() != 0 || !jar.isFile())
				throw new IOException("Cannot fetch " + coords);
		}
		return jar;
	}
}
