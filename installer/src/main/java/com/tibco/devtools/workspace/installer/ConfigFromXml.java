/*
 * Reads a workspace-install configuration from a namespace-aware XML document and keeps the values
 * returned by the WorkspaceInstallConfig getters. parseConfiguration opens a file and sets its URI
 * as the system id, so relative references resolve against that file. parseConfigurationSource
 * then builds the DOM, and configFromElement fills a new instance from the children of the root
 * element. Every value is read once at parse time, there are no setters, and the getters return
 * the stored fields, lists included, directly.
 */
package com.tibco.devtools.workspace.installer;

import com.tibco.devtools.workspace.installer.utils.DomUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A XML based configuration of the invocation.
 */
public class ConfigFromXml implements WorkspaceInstallConfig {

	/** Namespace of the source XML. */
	public static final String NAMESPACE = "http://www.tibco.com/namespaces/workspaceInstaller/2006/12";

	/**
	 * All fields are assigned only in configFromElement; the tools location and feature-order
	 * output are read as optional and may be null.
	 */
	private File m_extensionLocation;

	private File m_toolExtensionLocation;

	private List<String> m_excludedFromBuildFeatures;

	private List<File> m_featureSearchPath;

	private File m_localSiteCache;

	private List<File> m_otherFeatures;

	private File m_outputFolder;

	private List<File> m_projectSearchPath;

	private List<File> m_testFeatures;

	private List<URL> m_updateSites;

	private File m_featureOrderOutputFile;
    
    /**
     * Read from a required element; it is true only when the trimmed text is exactly 'true'.
     */
    private boolean m_matchLatest;

	/**
	 * Parse the configuration provided by the given file.
	 * 
	 * @param toParse
	 *            the XML source
	 * @return the configuration.
	 * @throws ParserConfigurationException
	 *             if there's a problem with the parser
	 * @throws SAXException
	 *             if there's a problem with the source XML
	 * @throws IOException
	 *             if we can't read from the file
	 */
	public static WorkspaceInstallConfig parseConfiguration(File toParse)
			throws ParserConfigurationException, SAXException, IOException {
		// The stream is closed in the finally clause whether parsing succeeds or throws.
		FileInputStream stream = new FileInputStream(toParse);
		try {
			InputSource source = new InputSource(stream);
			source.setSystemId(toParse.toURI().toString());
			return parseConfigurationSource(source);
		} finally {
			stream.close();
		}
	}

	/**
	 * Parse the configuration provided by the given input stream.
	 * 
	 * @param is
	 *            the XML source.
	 * @return the configuration.
	 * @throws ParserConfigurationException
	 *             if there's a problem with the parser
	 * @throws SAXException
	 *             if there's a problem with the source XML
	 * @throws IOException
	 *             if we can't read from the input stream
	 */
	public static WorkspaceInstallConfig parseConfigurationSource(
			InputSource is) throws ParserConfigurationException, SAXException,
			IOException {
		DocumentBuilder db = DomUtilities.getNamespaceAwareDocumentBuilder();
		Document doc = db.parse(is);
		Element docElem = doc.getDocumentElement();

		return configFromElement(docElem);
	}

	/**
	 * Required elements are read with optional=false and optional ones with true.
	 * elementNameToFile gives null whenever getNamedChildContents returns null.
	 */
	private static WorkspaceInstallConfig configFromElement(Element docElem) {
		ConfigFromXml config = new ConfigFromXml();

		config.m_matchLatest = elementNameToBool(docElem, QN_MATCH_LATEST);
		
		config.m_extensionLocation = elementNameToFile(docElem,
				QN_EXTENSION_LOC, false);

		config.m_toolExtensionLocation = elementNameToFile(docElem,
				QN_TOOL_LOC, true);

		config.m_localSiteCache = elementNameToFile(docElem,
				QN_LOCAL_SITE_CACHE, false);

		config.m_featureOrderOutputFile = elementNameToFile(docElem,
				QN_FEATURE_ORDER_OUTPUT, true);

		config.m_outputFolder = elementNameToFile(docElem, QN_OUTPUT_FOLDER,
				false);

		config.m_featureSearchPath = elementNameToFileList(docElem,
				QN_FEATURE_SEARCH_PATH);

		config.m_otherFeatures = elementNameToFileList(docElem,
				QN_OTHER_FEATURE);

		config.m_projectSearchPath = elementNameToFileList(docElem,
				QN_PROJECT_SEARCH_PATH);

		config.m_testFeatures = elementNameToFileList(docElem,
				QN_TEST_FEATURE);

		config.m_excludedFromBuildFeatures = DomUtilities
				.getContentListForNamedChild(docElem,
						QN_EXCLUDED_FROM_BUILD_FEATURES);

		List<String> updateSiteUrlStrs = DomUtilities
				.getContentListForNamedChild(docElem, QN_UPDATE_SITE);
		// Every update-site string must form a valid URL; one bad entry fails the whole parse with
		// IllegalArgumentException.
		config.m_updateSites = stringListToUrlList(updateSiteUrlStrs);

		return config;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public File getEclipseExtensionLocation() {
		return m_extensionLocation;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public File getToolsExtensionLocation() {
		return m_toolExtensionLocation;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public List<String> getExcludedFromBuildFeatures() {
		return m_excludedFromBuildFeatures;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public List<File> getFeatureSearchPath() {
		return m_featureSearchPath;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public File getLocalSiteCache() {
		return m_localSiteCache;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public List<File> getOtherFeatures() {
		return m_otherFeatures;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public File getOutputFolder() {
		return m_outputFolder;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public List<File> getProjectSearchPath() {
		return m_projectSearchPath;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public List<File> getTestFeatures() {
		return m_testFeatures;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public List<URL> getUpdateSites() {
		return m_updateSites;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public File getFeatureOrderOutputFile() {
		return m_featureOrderOutputFile;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public boolean isMatchingLatest() {
		return m_matchLatest;
	}
	
	/**
	 * Makes one File per path string in the same order, without checking that the paths exist.
	 */
	private static List<File> stringListToFile(List<String> pathStrs) {
		List<File> result = new ArrayList<File>();
		for (String pathStr : pathStrs) {
			result.add(new File(pathStr));
		}

		return result;
	}

	private static List<URL> stringListToUrlList(List<String> urlStrs) {
		List<URL> result = new ArrayList<URL>();
		for (String urlStr : urlStrs) {
			// Trimming lets URL text placed on its own indented line in the XML still parse, since
			// surrounding whitespace and line breaks are removed.
			urlStr = urlStr.trim();
			try {
				result.add(new URL(urlStr));
			} catch (MalformedURLException e) {
				// Wrapped as an unchecked exception so it can pass through configFromElement,
				// which declares no checked exceptions.
				throw new IllegalArgumentException(e);
			}
		}

		return result;
	}

	private static File elementNameToFile(Element parent, QName name,
			boolean optional) {
		String contents = DomUtilities.getNamedChildContents(parent, name,
				optional);
		// Null contents give a null File, because new File(null) would throw.
		return contents != null ? new File(contents) : null;
	}

	private static boolean elementNameToBool(Element parent, QName name) {
        String contents =  DomUtilities.getNamedChildContents(parent, name,
                false);
	    // The comparison is case-sensitive: ' true ' gives true, while 'True' or 'yes' give false.
	    return Boolean.TRUE.toString().equals(contents.trim());
    }

	private static List<File> elementNameToFileList(Element parent, QName name) {
		List<String> pathStrs = DomUtilities.getContentListForNamedChild(
				parent, name);
		return stringListToFile(pathStrs);
	}

	/**
	 * Each element name is qualified by NAMESPACE. These constants are declared after the methods
	 * that use them, but static initialisation completes before any parse can run.
	 */
	private static final QName QN_EXTENSION_LOC = new QName(NAMESPACE,
    "extensionLocation");
	private static final QName QN_TOOL_LOC = new QName(NAMESPACE,
    "toolsLocation");

	private static final QName QN_EXCLUDED_FROM_BUILD_FEATURES = new QName(
			NAMESPACE, "excludedFromBuildFeatures");

	private static final QName QN_FEATURE_SEARCH_PATH = new QName(NAMESPACE,
			"featureSearchPath");

	private static final QName QN_LOCAL_SITE_CACHE = new QName(NAMESPACE,
			"localSiteCache");

	private static final QName QN_OTHER_FEATURE = new QName(NAMESPACE,
			"otherFeature");

	private static final QName QN_OUTPUT_FOLDER = new QName(NAMESPACE,
			"outputFolder");

	private static final QName QN_PROJECT_SEARCH_PATH = new QName(NAMESPACE,
			"projectSearchPath");

	private static final QName QN_TEST_FEATURE = new QName(NAMESPACE,
			"testFeature");

	private static final QName QN_UPDATE_SITE = new QName(NAMESPACE, "updateSite");

	private static final QName QN_FEATURE_ORDER_OUTPUT = new QName(NAMESPACE,
			"featureOrderOutput");
    private static final QName QN_MATCH_LATEST = new QName(NAMESPACE,
                                                      "matchLatest");
}
