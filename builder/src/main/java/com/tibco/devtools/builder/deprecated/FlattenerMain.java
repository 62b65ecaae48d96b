/*
 * Eclipse application that copies the plugins of one feature version from site folders into a
 * single destination folder and can record the copied names through an XSLT. run parses the
 * arguments, checks the folders and builds a BuildTimeSite over the source paths. It then finds
 * the feature and, for each plugin entry, copies either the JAR itself or each classpath entry of
 * a folder plugin. getStrippedFileName decides each target name, using the shouldStripQualifiers
 * flag that run sets. Only the feature's direct plugin entries are copied, with no dependency
 * closure and no ignored prefixes.
 */
package com.tibco.devtools.builder.deprecated;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.internal.build.site.BuildTimeSite;
import org.eclipse.pde.internal.build.site.BuildTimeSiteFactory;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.VersionedIdentifier;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Flattens the specified plugins.
 * <p>
 * Example:
 * </p>
 * <pre>
 * <code>
 * -flattenFeature org.eclipse.sdk -version 3.2.0 -destinationDir c:/temp -sourcePaths d:/bin/eclipse/
 * </code>
 * </pre>
 * 
 * <b>Notes:</b>
 * <ul>
 * <li>The flattener will fail if:
 * <ul>
 *   <li>The plugin doesn't exist in the locations specified in -sourcePaths.</li>
 *   <li>The plugin is a folder without a classpath.</li>
 *   <li>The plugin is a JAR with a classpath.</li>
 * </ul>
 * </li>
 * <li>The flatter assumes the destinations are not shared (one classpath item into two different jars).</li>
 * <li>The flatter doesn't check nested jars.</li>
 * </ul>
 * 
 */
public class FlattenerMain implements IPlatformRunnable {

	/**
	 * Thrown as the message when a required argument is missing, or when -xslt is given without
	 * -output.
	 */
	private static final String USAGE =
		"usage: \"-flattenFeature x.y.z -version n.n.n -destinationDir absolutePath -sourcePaths <comma separatedPaths> [-xslt absolutePath -output absolutePath ] [-stripQualifier] \"";

	
	/**
	 * Set by -stripQualifier and never reset, so it stays on for later run calls on the same
	 * instance.
	 */
	private boolean shouldStripQualifiers = false;
	
	/**
	 * arg0 must be a String array. Every failure, including usage errors, is caught and printed,
	 * and the result is then 1, which Eclipse makes the exit code; on success it is null (exit 0).
	 */
	public Object run(Object arg0) {
		System.out.println("Starting...");
		try {
			String featureId = null;
			String featureVersion = null;
			String destinationDir = null;
			String sourcePaths = null;
			String xslt = null;
			String output = null;
			// If arg0 is not a String array, the ClassCastException is caught below and the result
			// is 1.
			String args[] = (String[])arg0;
			
			// Each flag takes the next argument through ++i, so a flag given last throws an index
			// error and ends the run with 1. Unknown arguments are skipped, and for a repeated
			// flag the last value wins.
			for (int i=0; i<args.length; i++) {
				if (args[i].equals("-flattenFeature")) {
					featureId = args[++i];
				} else if (args[i].equals("-version")) {
					featureVersion = args[++i];
				} else if (args[i].equals("-destinationDir")) {
					destinationDir = args[++i];
				} else if (args[i].equals("-sourcePaths")) {
					sourcePaths = args[++i];
				} else if (args[i].equals("-xslt")) {
					xslt = args[++i];
				} else if (args[i].equals("-output")) {
					output = args[++i];
				} else if(args[i].equals("-stripQualifier")) {
					shouldStripQualifiers = true;
				}  
			}
			if (featureId == null || featureVersion == null || destinationDir == null || sourcePaths == null) {
				throw new IllegalArgumentException(USAGE);
			}
			// -output without -xslt is accepted, but then nothing is written to it.
			if (xslt != null && output == null) {
				throw new IllegalArgumentException(USAGE);
			}
			File toDir = new File(destinationDir);
			// mkdir creates only the last folder; if a parent is missing, the isDirectory check
			// below fails.
			if (!toDir.exists()) {
				toDir.mkdir();
			}
			if (!toDir.isDirectory()) {
				throw new IllegalArgumentException("destinationDir is not a folder: " + toDir);
			}
			// Uses the same separators as Flattener.setSitesRootFolders.
			String [] paths = sourcePaths.split("[,\\s]+");
			for (int i=0; i<paths.length; i++) {
				File path = new File(paths[i]);
				if (!path.exists()) {
					// A missing source folder is created empty instead of being reported.
					path.mkdir();
				}
				if (!path.isDirectory()) {
					throw new Exception("fromDir is not a folder: " + path);
				}
			}
			
			Source source = null;
			if (xslt != null) {
				File xsltFile = new File(xslt);
				if (!xsltFile.exists()) {
					throw new Exception("xslt file does not exist: " + xsltFile);
				}
				if (xsltFile.isDirectory()) {
					throw new Exception("xslt is a folder: " + xsltFile);
				}
				source = new StreamSource(xsltFile);
			}

			// Built only when a stylesheet is given; each copied file adds one plugin element with
			// a name attribute under the plugins root.
			Document doc = null;
			Element root = null;
			if (source != null) {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				root = doc.createElement("plugins");
				doc.appendChild(root);
			}

			BuildTimeSiteFactory.setInstalledBaseSite(Platform.getInstallLocation().getURL().getPath());
			BuildTimeSiteFactory siteFactory = new BuildTimeSiteFactory();
			siteFactory.setSitePaths(paths);
			BuildTimeSite site = (BuildTimeSite)siteFactory.createSite();

			// The feature is looked up by both id and version, but each plugin below is resolved
			// by identifier alone.
			IFeature feature = site.findFeature(featureId, featureVersion, true);
			IPluginEntry [] entries = feature.getPluginEntries();

			System.out.println("Copying files to " + destinationDir);
			for (int i=0; i<entries.length; i++) {
				VersionedIdentifier versionedIdentifier = entries[i].getVersionedIdentifier();
				String name = versionedIdentifier.getIdentifier();
				BundleDescription bundleDescription = site.getRegistry().getResolvedBundle(name);

				File file = new File(bundleDescription.getLocation());

				if (!file.exists()) {
					throw new IllegalStateException("File " + file.getAbsolutePath() + " does not exists.");
				}

				// Uses the same single-JAR test as Flattener.flattenClosure.
				String [] classPath = (String[])site.getRegistry().getExtraData().get(new Long(bundleDescription.getBundleId()));
				boolean oneJar = classPath.length == 0 || 
					(classPath.length == 1 && ".".equals(classPath[0]));

				if (oneJar) {
					if (file.isDirectory()) {
						throw new IllegalStateException("Found a non-JAR plugin with no classpath: " + name);
					} 
					FileChannel in = (new FileInputStream(file)).getChannel();
					// With -stripQualifier, "foo_1.2.3.abc.jar" is copied as "foo_1.2.3.jar".
					String newFileName = getStrippedFileName(file.getName());
					File to = new File(toDir, newFileName);
					try {
						to.createNewFile();
						// FileOutputStream truncates an existing file, so two plugins that map to
						// the same name overwrite each other.
						FileChannel out = (new FileOutputStream(to)).getChannel();
						try {
							// One transfer may move fewer bytes than asked (at most 2 GB), so repeat.
							for (long done = 0; done < in.size(); ) {
								done += in.transferTo(done, in.size() - done, out);
							}
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
					if (root != null) {
						Element el = doc.createElement("plugin");
						el.setAttribute("name", newFileName);
						root.appendChild(el);
					}
				} else {
					if (file.isDirectory()) {
						for (int j=0; j<classPath.length; j++) {
							File newFile = new File(file, classPath[j]);
							// If a classpath entry file is missing, FileNotFoundException ends the
							// run with result 1; only the last path segment is kept, so
							// "lib/a.jar" is copied as "a.jar".
							FileChannel in = (new FileInputStream(newFile)).getChannel();
							// Applying the method twice changes nothing more: "lib_1.0.0.q.jar"
							// becomes "lib_1.0.0.jar" on the first pass, and the second pass finds
							// no match.
							String newFileName = getStrippedFileName(getStrippedFileName(newFile.getName()));
							File to = new File(toDir, newFileName);
							try {
								to.createNewFile();
								FileChannel out = (new FileOutputStream(to)).getChannel();
								try {
									for (long done = 0; done < in.size(); ) {
										done += in.transferTo(done, in.size() - done, out);
									}
								} finally {
									out.close();
								}
							} finally {
								in.close();
							}

							if (root != null) {
								Element el = doc.createElement("plugin");
								el.setAttribute("name", newFileName);
								root.appendChild(el);
							}
						}
					} else {
						throw new IllegalStateException("Found a JAR plugin with a classpath: " + name);
					}
				}
			}

			if (source != null && output != null) {
				System.out.println("Generating " + output);
				// Use a Transformer for output
				Source src = new DOMSource(doc);
				TransformerFactory tFactory = TransformerFactory.newInstance();
				// The stylesheet is applied to the plugins document, and the result is written to
				// the output file.
				Transformer transformer = tFactory.newTransformer(source);
				StreamResult result = new StreamResult(new File(output));
				transformer.transform(src, result);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return Integer.valueOf(1);
		}
		return null;
		
	}

	/**
	 * Only the first match is rewritten, and only when a three-part numeric version is followed by
	 * one word-character qualifier before ".jar". "foo_1.2.jar" and "foo_1.2.3.a-b.jar" stay
	 * unchanged.
	 */
	private String getStrippedFileName(String originalFileName) {
		
		if(shouldStripQualifiers) {
			//
			// Change {plugin_name}_{version}.qualifier.jar to {plugin_name}_{version}.jar (for building with qualified version)
			//
			return originalFileName.replaceFirst("_(\\d+\\.\\d+\\.\\d+)(\\.\\w+)\\.jar", "_$1.jar");			
		} else{
			return originalFileName;
		}
	}
}
