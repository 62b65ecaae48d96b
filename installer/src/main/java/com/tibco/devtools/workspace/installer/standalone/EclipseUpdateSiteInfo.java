/*
 * Reads Eclipse update-site site.xml documents from a local cache folder and from the given sites,
 * indexes their non-patch features by id and version, and installs chosen features and their
 * plugins through a FilePlacer. getAvailableFeatures must run first: it scans every destination
 * once, cache site first, and fills the two maps that the other operations read. Installing a
 * feature from a non-file site first downloads its jars into the cache and repoints its
 * FeatureInfo there; site.xml in the cache is then rewritten. FeatureInfo fetches feature bytes
 * and parses feature.xml lazily, and UrlToBytes does all URL reads through one shared buffer.
 */
package com.tibco.devtools.workspace.installer.standalone;

import com.tibco.devtools.workspace.installer.utils.DomUtilities;
import com.tibco.devtools.workspace.installer.utils.FileUtils;
import com.tibco.devtools.workspace.installer.utils.SiteUtilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Handles information about sites and downloading from sites.  Note that most of these operations
 * only work after you call getAvailableFeatures().
 */
public class EclipseUpdateSiteInfo implements SiteInformation
{
	/**
	 * Holds the FeatureInfo from the first destination that listed each target; because the cache
	 * site is scanned first, a cached copy wins over remote ones.
	 */
	private Map<VersionedTarget, FeatureInfo> m_versionedTargetToInfo =
		new HashMap<VersionedTarget, FeatureInfo>();
	/**
	 * Feature id to every version listed across all destinations, so the same version can appear
	 * more than once when several sites list it; getAvailableFeatures returns this map itself.
	 */
	private Map<String, List<VersionedTarget>> m_allFeatures = new HashMap<String, List<VersionedTarget>>();
	/**
	 * Set only after every destination was scanned without an exception; enforceCache checks it.
	 */
	private boolean m_hasCachedSite = false;
	private File m_cacheFolder;
	private URL m_cacheURL;
	/**
	 * Cache site.xml at index 0, then the caller's sites in their given order.
	 */
	private URL [ ] m_destinations;
	/**
	 * Shared with every FeatureInfo created during scanning, so all reads go through its single
	 * buffer and stream.
	 */
	private UrlToBytes m_retriever = new UrlToBytes();


	/**
	 * Create a site information class for working with sites.
	 * @param cacheFolder where to store the folders containing downloaded stuff.
	 * @param destinations the site urls of sites that will be cached by the operations on this class.
	 */
	public EclipseUpdateSiteInfo(File cacheFolder, URL [ ] destinations)
	{
		m_cacheFolder = cacheFolder;

		try
		{
			// The features and plugins subfolders must exist before site.xml is written and before
			// downloads are moved into them.
			FileUtils.createDirectories(m_cacheFolder);

			File siteFeatures = new File(m_cacheFolder, "features");
			File sitePlugins = new File(m_cacheFolder, "plugins");

			FileUtils.createDirectories(siteFeatures);
			FileUtils.createDirectories(sitePlugins);
			File localCacheSiteXml = new File(m_cacheFolder, "site.xml");
			// An existing site.xml is kept, so a cache from an earlier run is reused as is.
			if (!localCacheSiteXml.isFile())
			{
				SiteUtilities.rewriteSiteXml(m_cacheFolder);
			}

			m_cacheURL = localCacheSiteXml.toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			throw new IllegalArgumentException("Could not convert cache folder path to a URL.", e);
		}

		catch (IOException e)
		{
			throw new IllegalStateException("Unable to create cache folder properly.", e);
		}

		// Example: two destinations give an array of three, with the cache at [0] and the caller's
		// URLs at [1] and [2].
		m_destinations = new URL[ destinations.length + 1 ];
		System.arraycopy(destinations, 0, m_destinations, 1, destinations.length);
		m_destinations[0] = m_cacheURL;
	}

	/**
	 * Scans only on the first successful call and returns the same map afterwards; if scanning
	 * throws, the flag stays false and the next call scans again.
	 */
	public Map<String, List<VersionedTarget>> getAvailableFeatures(ProgressReport reporter)
	{
		try
		{
			cacheSiteInformation(reporter);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Unable to cache update site information.", e);
		}

		return m_allFeatures;
	}

	/**
	 * The target must be one found while scanning, or info is null. When no feature.xml is found,
	 * the target is dropped from the info map but stays listed in m_allFeatures.
	 */
	public FeatureDescriptor getFeatureModel(VersionedTarget target)
	{
		enforceCache();
		FeatureInfo info = m_versionedTargetToInfo.get(target);
		FeatureDescriptor descriptor = info.getModel();

		// If anything's wrong at this point, we'll remove ourselves
		// from the map of known configuration options.
		if (descriptor == null)
		{
			m_versionedTargetToInfo.remove(target);
		}

		return descriptor;
	}

	private void enforceCache()
	{
		if (!m_hasCachedSite)
		{
			throw new IllegalStateException("You must call getAvailableFeatures() first.");
		}
	}

	/**
	 * Targets are installed in the collection's iteration order and the first failure stops the
	 * loop. The finally block rewrites the cache site.xml either way, so downloads already moved
	 * into the cache get listed; an exception from that rewrite replaces any earlier one.
	 */
	public void installTargetSet(
		ProgressReport reporter,
		FilePlacer placer,
		Collection<VersionedTarget> toInstall,
		TargetPlatformData targetPlatform)
	{
		enforceCache();

		try
		{
			for (VersionedTarget target : toInstall)
			{
				installOneTarget(reporter, placer, target, targetPlatform);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("Failure installing features.", e);
		}
		finally
		{
			try
			{
				SiteUtilities.rewriteSiteXml(m_cacheFolder);
			}
			catch (IOException e)
			{
				System.out.println("Error occurred rewriting site.xml file for cached downloads.");
				throw new IllegalStateException(
					"Error occurred rewriting site.xml file after download.", e);
			}
		}
	}

	/**
	 * Expands the feature jar into features/<id>_<version>, then places each plugin whose os, arch
	 * and window-system filters all match the target platform.
	 */
	private void installOneTarget(
		ProgressReport reporter,
		FilePlacer placer,
		VersionedTarget target,
		TargetPlatformData targetPlatform)
		throws IOException
	{
		FeatureInfo info = m_versionedTargetToInfo.get(target);
		// If this is a remote URL, cache it first.
		if (!info.getSiteUrl().getProtocol().equals("file"))
		{
			// A non-file site is first copied into the cache, so the plugin URLs below resolve
			// against the cache folder.
			info = downloadFeature(reporter, info);
		}

		byte [ ] contents = info.getFeatureContents();

		reporter.message("Installing " + target.toString());
		// Example: id a.b with version 1.0.0 gives the destination features/a.b_1.0.0.
		StringBuffer destBuf = new StringBuffer("features/");
		destBuf.append(target.getTargetId());
		destBuf.append("_");
		destBuf.append(target.getVersion().toString());

		ByteArrayInputStream bais = new ByteArrayInputStream(contents);
		placer.placeExpandedZip(destBuf.toString(), bais);

		FeatureDescriptor model = info.getModel();
		List<PluginReference> pluginRefs = model.getPluginReferences();

		for (PluginReference pr : pluginRefs)
		{
			String os = pr.getOs();
			String arch = pr.getArch();
			String windowSystem = pr.getWindowSystem();

			if (isFilterMatch(os, targetPlatform.getOS())
				&& isFilterMatch(arch, targetPlatform.getArch())
				&& isFilterMatch(windowSystem, targetPlatform.getWindowSystem()))
			{
				String destPath = null;
				// Clears the buffer so it can be reused; StringBuffer.delete clamps the end index
				// to the current length.
				destBuf.delete(0, Integer.MAX_VALUE);
				destBuf.append("plugins/");
				destBuf.append(pr.getTargetId());
				destBuf.append("_");
				destBuf.append(pr.getVersion().toString());
				// Source is always the .jar; the destination drops .jar only when unpacking.
				// Example: plugin p version 2.0 gives source plugins/p_2.0.jar, with destination
				// plugins/p_2.0 when unpacked and plugins/p_2.0.jar otherwise.
				if (pr.isMeantToUnpack())
				{
					destPath = destBuf.toString();
				}
				destBuf.append(".jar");
				String srcPath = destBuf.toString();
				if (!pr.isMeantToUnpack())
				{
					destPath = srcPath;
				}

				// Used only to log the destination when opening or placing throws; the exception
				// still propagates and ends installTargetSet.
				boolean installSuccess = false;
				try
				{
					// Example: site file:/c/site.xml plus plugins/p_2.0.jar resolves to
					// file:/c/plugins/p_2.0.jar.
					URL srcUrl = new URL(info.getSiteUrl(), srcPath);
					InputStream stream = srcUrl.openStream();
					BufferedInputStream bis = new BufferedInputStream(stream);
					if (pr.isMeantToUnpack())
					{
						placer.placeExpandedZip(destPath, bis);
					}
					else
					{
						placer.placeFile(destPath, bis);
					}

					installSuccess = true;
				}
				finally
				{
					if (!installSuccess)
					{
						System.out.println("Error installing plugin to " + destPath);
					}
				}
			}
		}
	}

	/**
	 * Downloads a feature to the cached site and returns the updated <code>FeatureInfo</code>.
	 */
	private FeatureInfo downloadFeature(
		ProgressReport reporter,
		FeatureInfo info)
		throws IOException
	{
		// Files are staged in downloadTemp and then moved, so the cache's features and plugins
		// folders receive only finished downloads; the temporary folder is deleted in finally even
		// on failure.
		File downloadFolder = new File(m_cacheFolder, "downloadTemp");
		try
		{
			File downloadFeaturesFolder = new File(downloadFolder, "features");
			File downloadPluginsFolder = new File(downloadFolder, "plugins");
			FileUtils.createDirectories(downloadFeaturesFolder);
			FileUtils.createDirectories(downloadPluginsFolder);

			// Copy the feature jar into the download folder.
			byte [ ] contents = info.getFeatureContents();
			FeatureDescriptor model = info.getModel();
			String featureJarName =
				model.getTarget().getTargetId()
				+ "_"
				+ model.getTarget().getVersion().toString()
				+ ".jar";

			ByteArrayInputStream bais = new ByteArrayInputStream(contents);
			// The jar name comes from the feature's id and version, so it is checked to stay
			// inside the staging folder.
			File targetFeatureJar = fileInsideFolder(downloadFeaturesFolder, featureJarName);

			FileUtils.copyStreamToFile(bais, targetFeatureJar);

			// Find the plugins for this feature and download them right there into
			// the download folder.
			List<PluginReference> pluginRefs = model.getPluginReferences();
			ProgressReport childReport = reporter.createChild(
				 "Downloading " + pluginRefs.size() + " plugin(s) for feature " + featureJarName);
			// Every plugin is downloaded, whatever its platform filters. A plugin that is not
			// found only logs a warning; any other IOException ends the download.
			for (PluginReference pr : pluginRefs)
			{
				String pluginName = pr.getTargetId() + "_" + pr.getVersion().toString() + ".jar";
				String srcPath = "plugins/" + pluginName;

				URL srcUrl = new URL(info.getSiteUrl(), srcPath);
				try
				{
					File destPluginFile = fileInsideFolder(downloadPluginsFolder, pluginName);
					InputStream stream = srcUrl.openStream();
					BufferedInputStream bis = new BufferedInputStream(stream);
					childReport.message("Downloading " + srcUrl.toString());
					FileUtils.copyStreamToFile(bis, destPluginFile);
				}
				catch (FileNotFoundException e)
				{
					System.out.println("WARNING: Unable to download file " + srcUrl.toString());
				}
			}

			// Move the relevant parts of the download folder into the local cache.
			File siteFeatures = new File(m_cacheFolder, "features");
			File sitePlugins = new File(m_cacheFolder, "plugins");
			// Names already present in the cache are skipped with a warning, and the temporary
			// folder's leftovers are then deleted.
			moveFolderContents(downloadFeaturesFolder, siteFeatures);
			moveFolderContents(downloadPluginsFolder, sitePlugins);

			// Mutates the same FeatureInfo held in the map, so later installs of this target read
			// from the cache; the feature bytes already read stay in memory.
			info.m_siteUrl = m_cacheURL;
			info.m_url = new File(siteFeatures, featureJarName).toURI().toURL();

			return info;
		}
		finally
		{
			// Delete the temporary folder no matter what.
			FileUtils.deleteFolder(downloadFolder);
		}
	}

	/**
	 * Returns the file with the given name in <code>folder</code>, making sure that
	 * the name does not lead outside of that folder.
	 */
	private static File fileInsideFolder(File folder, String name) throws IOException
	{
		// Compares canonical paths, and appending the separator stops a sibling prefix from
		// passing: for folder /c/plugins, /c/plugins2/x is rejected, as is a name resolving to the
		// folder itself.
		File result = new File(folder, name);
		String folderPath = folder.getCanonicalPath();
		String resultPath = result.getCanonicalPath();
		if (!resultPath.startsWith(folderPath + File.separator))
		{
			throw new IOException("Invalid file name: " + name);
		}
		return result;
	}

	/**
	 * Moves the direct contents of the <code>sourceFolder</code>
	 * (but not the folder itself) to the <code>destFolder</code>.
	 */
	private void moveFolderContents(File sourceFolder, File destFolder)
	{
		// Move the contents, but not the folder itself.
		File [ ] contents = sourceFolder.listFiles();
		// Only direct children are moved; a rename failure or an existing target is logged and not
		// thrown.
		for (File oneFile : contents)
		{
			File target = new File(destFolder, oneFile.getName());
			if (!target.exists())
			{
				boolean success = oneFile.renameTo(target);
				if (!success)
				{
					System.out.println("Warning: Unable to move file from "
						+ oneFile.toString() + " to " + target.toString());
				}
			}
			else
			{
				System.out.println("Warning: target file exists at " + target.toString());
			}
		}
	}

	private boolean isFilterMatch(String value, String toMatch)
	{
		// A null or empty filter matches every platform; otherwise only exact equality matches, so
		// "linux" against "win32" is false.
		if (value == null || value.equals("") || value.equals(toMatch))
		{
			return true;
		}
		return false;
	}

	/**
	 * Gives a read-only view of the version list, or an empty list for an unknown id; it does not
	 * call enforceCache, so it returns empty lists before scanning.
	 */
	public List<VersionedTarget> getFeatureVersionSetById(String featureId)
	{
		List<VersionedTarget> versions = m_allFeatures.get(featureId);
		return (versions != null) ? Collections.unmodifiableList(versions) : Collections.<VersionedTarget>emptyList();
	}

	private void cacheSiteInformation(ProgressReport reporter) throws IOException, SAXException
	{
		if (m_hasCachedSite)
		{
			return;
		}

		// Appends site.xml to each destination so that a bare folder URL names its site document.
		normalizeDestinations();

		for (URL destination : m_destinations)
		{
			reporter.message("Scanning " + destination.toString());
			Document doc = getSiteDocumentFromVariousSources(m_retriever, destination);
			Element siteElem = doc.getDocumentElement();
			NodeList features = siteElem.getElementsByTagNameNS("", "feature");

			for (int nodeIdx = 0; nodeIdx < features.getLength(); nodeIdx++)
			{
				Element featureElem = (Element) features.item(nodeIdx);
				// Missing attributes give placeholder strings, and a missing patch attribute
				// counts as not a patch.
				String targetId = DomUtilities.getAttributeValue(
					featureElem, "id", "##missingAttribute##");
				String versStr = DomUtilities.getAttributeValue(
					featureElem, "version", "##missingVersion##");
				String isPatch = DomUtilities.getAttributeValue(
					featureElem, "patch", "false");
				String urlStr = DomUtilities.getAttributeValue(
					featureElem, "url", "##missingURL##");

				// Only an exact "false" is indexed, so patch features and any other patch value
				// are skipped.
				if ("false".equals(isPatch))
				{
					VersionInfo vers = VersionInfo.parseVersion(versStr);
					VersionedTarget targ = new VersionedTarget(targetId, vers);
					targ.setReferenceSource(destination.toString());

					List<VersionedTarget> versionList = m_allFeatures.get(targetId);
					if (versionList == null)
					{
						versionList = new ArrayList<VersionedTarget>();
						m_allFeatures.put(targetId, versionList);
					}

					versionList.add(targ);
					URL url = new URL(destination, urlStr);
					FeatureInfo fi = new FeatureInfo(m_retriever, targ, destination, url);

					// Keeps the first FeatureInfo for an equal target, which is why the cache
					// site's position at index 0 matters.
					if (m_versionedTargetToInfo.get(targ) == null)
					{
						m_versionedTargetToInfo.put(targ, fi);
					}
				}
			}
		}

		m_hasCachedSite = true;
	}

	private void normalizeDestinations()
	{
		for (int destIdx = 0; destIdx < m_destinations.length; destIdx++)
		{
			URL oneDest = m_destinations[destIdx];
			String path = oneDest.getPath();
			if (!path.endsWith("site.xml"))
			{
				if (!path.endsWith("/"))
				{
					path = path + "/";
				}

				path = path + "site.xml";
				try
				{
					oneDest = new URL(oneDest, path);
				}
				catch (MalformedURLException e)
				{
					throw new RuntimeException(e);
				}

				m_destinations[destIdx] = oneDest;
			}
		}
	}

	/**
	 * If the first document is not a site, it retries once with site.xml appended, but only for
	 * URLs not ending in site.xml; after normalizeDestinations that retry applies only to
	 * destinations that did not have site.xml appended. Read errors propagate without a retry, and
	 * two failed parses throw FileNotFoundException.
	 */
	private Document getSiteDocumentFromVariousSources(
		UrlToBytes retriever,
		URL destination)
		throws IOException
	{
		Document doc = getSiteDocument(retriever, destination);
		if (doc == null)
		{
			String urlPath = destination.getPath();
			if (!urlPath.endsWith("site.xml"))
			{
				String newPath = destination.getPath();
				if (!newPath.endsWith("/"))
				{
					newPath = newPath + "/";
				}

				newPath = newPath + "site.xml";
				URL newUrl = new URL(destination, newPath);

				doc = getSiteDocument(retriever, newUrl);
			}
		}

		if (doc == null)
		{
			throw new FileNotFoundException("Unable to find site document at " + destination.toString());
		}

		return doc;
	}

	/**
	 * Returns null rather than throwing when the bytes are not well-formed XML or the root's
	 * qualified name is not exactly site, so a prefixed root also gives null.
	 */
	private Document getSiteDocument(UrlToBytes retriever, URL destination) throws IOException
	{
		byte [ ] contents = retriever.readBytesFromUrl(destination);
		DocumentBuilder db = DomUtilities.getNamespaceAwareDocumentBuilder();

		// Never resolve external entities or DTDs from downloaded site documents.
		db.setEntityResolver(new EntityResolver()
		{
			// Supplying empty input for every external entity and DTD keeps the parser from
			// fetching anything while it parses.
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});

		Document doc;
		try
		{
			// The destination is passed as the system id, the base for relative references and
			// parser messages.
			doc = db.parse(
				new ByteArrayInputStream(contents),
				destination.toString());

			Element docElem = doc.getDocumentElement();
			if (!docElem.getNodeName().equals("site"))
			{
				doc = null;
			}
		}
		catch (SAXException e)
		{
			doc = null;
		}

		return doc;
	}

	/**
	 * Helper class for handling some information about the feature and its contents.
	 *
	 */
	private static class FeatureInfo
	{
		/**
		 * @param retriever used to read the feature contents from its URL
		 * @param target the versioned target
		 * @param siteUrl the url of the site that contained the feature
		 * @param url the URL of the feature
		 */
		public FeatureInfo(UrlToBytes retriever, VersionedTarget target, URL siteUrl, URL url)
		{
			m_retriever = retriever;
			m_target = target;
			m_siteUrl = siteUrl;
			m_url = url;
		}


		/**
		 * Set the descriptor model.
		 */
		public void setModel(FeatureDescriptor model)
		{
			m_descriptor = model;
		}

		public VersionedTarget getTarget()
		{
			return m_target;
		}

		public URL getUrl()
		{
			return m_url;
		}

		public URL getSiteUrl()
		{
			return m_siteUrl;
		}


		/**
		 * Parses on first use by scanning the feature jar for an entry named exactly feature.xml
		 * at its root and reading it straight from the zip stream. If none is found, it warns and
		 * returns null, and the next call downloads nothing new but scans again; an IOException
		 * becomes a RuntimeException.
		 */
		public FeatureDescriptor getModel()
		{
			if (m_descriptor == null)
			{
				try
				{
					byte [ ] contents = getFeatureContents();

					ByteArrayInputStream bais = new ByteArrayInputStream(contents);
					ZipInputStream zis = new ZipInputStream(bais);
						ZipEntry ze = zis.getNextEntry();

					boolean keepScanning = true;
					while (keepScanning && ze != null)
					{
						if (ze.getName().equals("feature.xml"))
						{
							// Example: m_url file:/c/features/f_1.0.jar gives
							// jar:file:/c/features/f_1.0.jar!/feature.xml.
							URL featureDescUrl =
								new URL("jar:" + m_url.toString() + "!/feature.xml");
							m_descriptor = FeatureDescriptor.fromStream(zis);
							m_descriptor.setUrlLocation(featureDescUrl);
							keepScanning = false;
						}
						else
						{
							zis.closeEntry();
							ze = zis.getNextEntry();
						}
					}

					if (m_descriptor == null)
					{
						System.out.println("WARNING: Unable to find feature.xml in feature JAR at "
							+ m_url.toString());
					}

					zis.close();
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			}

			return m_descriptor;
		}


		/**
		 * Contents of this feature.  The purpose is to download the contents once and only once.
		 */
		public byte [ ] getFeatureContents()
		{
			// Fetched at most once per FeatureInfo; the same array is returned on every call and
			// after downloadFeature changes the URL.
			if (m_featureContents == null)
			{
				URL url = getUrl();
				try
				{
					m_featureContents = m_retriever.readBytesFromUrl(url);
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			}
			return m_featureContents;
		}

		/**
		 * Set the feature contents of the feature.
		 */
		public void setFeatureContents(byte [ ] contents)
		{
			m_featureContents = contents;
		}


		private UrlToBytes m_retriever;
		private VersionedTarget m_target;
		private URL m_siteUrl;
		private URL m_url;
		private FeatureDescriptor m_descriptor;
		private byte [ ] m_featureContents;
	}


	/**
	 * Helper class to encapsulate reading information from a URL
	 * and caching it into a buffer.
	 */
	private static class UrlToBytes
	{
		public UrlToBytes()
		{
			// One 8192-byte read buffer is reused for every read made through this instance.
			m_buffer = new byte[ 8192 ];
		}

		public byte [ ] readBytesFromUrl(URL url) throws IOException
		{
			// Reset so bytes from the previous URL do not carry over; this shared state means one
			// instance must not serve two reads at once.
			m_baos.reset();

			try
			{
				InputStream inStream = url.openStream();
				try
				{
					int bytesRead;
					while ((bytesRead = inStream.read(m_buffer)) >= 0)
					{
						m_baos.write(m_buffer, 0, bytesRead);
					}
				}
				finally
				{
					inStream.close();
				}
			}
			catch (IOException ioe)
			{
				// Rewraps any open or read failure so that the message names the URL, keeping the
				// original as its cause.
				IOException newIoe = new IOException("Error reading from " + url.toString());
				newIoe.initCause(ioe);
				throw newIoe;
			}

			// ByteArrayOutputStream.toByteArray returns a new copy, so arrays given to callers
			// stay valid after the next reset.
			return m_baos.toByteArray();
		}

		private ByteArrayOutputStream m_baos = new ByteArrayOutputStream();
		private byte [ ] m_buffer;
	}
}
