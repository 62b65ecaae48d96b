package com.tibco.devtools.workspace.installer;

import com.tibco.devtools.workspace.installer.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds configuration information derived from command line parameters.
 *
 */
public class InvocationConfiguration implements WorkspaceInstallConfig {

	/** Default name of the output folder */
	private static final String DEFAULT_OUTPUT_FOLDER = "output";
	
	/** Name of the user-specific base folder */
	private static final String USER_BASE_FOLDER = "tibco-build";

	/** Name of the user-specific configuration folder */
	private static final String USER_CONFIGURATION_FOLDER = "workspaceInstaller";

	/** Name of the user-specific cache folder */
	private static final String LOCAL_CACHE_FOLDER = "local-cache-site";

	/** Name of the properties file used to store user-specific configuration */
	private static final String USER_SETTINGS_DEFAULT = "userSettings.properties";

	/** File referencing that part of the user's home area used for workspace building products */
	private File m_userConfigurationFolder;

	/** Location to place binaries created. */
	private File m_outputFolder;

	/** .properties file describing the workspace to be installed */
	private File m_projectFile;

	/** Directory containing the property file (or simply user dir) */
	private File m_projectFileDir;

	/** Name of the project */
	private String m_projectName;

	/** Name of the location for the Eclipse configuration to use.  If null, local Eclipse installation assumed. */
	private File m_eclipseConfiguration;

	/** File paths to where we can find user settings. */
	private File m_userSettings;
	/**
	 * Non-null only after the --eclipseConfiguration branch has run. It stays null when
	 * --eclipseLocation is used.
	 */
	private Properties m_userProperties;

	/** Location holding the Eclipse installation, if not using a default config */
	private File m_eclipseLocation;

	/** Location for the build's cached features. */
	private File m_cacheLocation;

	/**
	 * Creates a new instance of this configuration.  Sets up the
	 * internal defaults.
	 */
	public InvocationConfiguration () {
		// Defaults sit under the per-user folder in the home directory. The cache location is
		// replaced only through --cacheLocation. The settings file can be replaced only through --userSettings,
		// and only in --eclipseConfiguration mode.
		File userHome = new File(System.getProperty("user.home"));

		// Per-user configuration folder
		m_userConfigurationFolder = FileUtils.resolvePath(
				userHome,
				USER_BASE_FOLDER + "/" + USER_CONFIGURATION_FOLDER);

		// Where we keep temporary items between runs
		m_cacheLocation = FileUtils.resolvePath(m_userConfigurationFolder, LOCAL_CACHE_FOLDER);

		// This default settings file is read only in --eclipseConfiguration mode, and only if it
		// exists.
		m_userSettings = FileUtils.resolvePath(m_userConfigurationFolder, USER_SETTINGS_DEFAULT);
	}

	/**
	 * Obtains the location for the per-user configuration folder.
	 * @return The per-user configuration folder.
	 */
	public File getPerUserConfigFolder() { return m_userConfigurationFolder; }

	/**
	 * Sets up an instance of this from the input parameters.
	 * @param paramMap : Existing configuration get set to match the parameters here.
	 */
	public void setConfigurationFromParameterMap (Map<String, String> paramMap) {
		// Kept as the same map instance, and returned as is by getParameters.
		m_parameters = paramMap;

		// --lgplcache must be the only key in the map. The flag and home location are set before
		// the size check, so they are set even when the check throws. On success every other field
		// keeps its constructor default or null, so callers must test isCachingLgplItems first.
		if (paramMap.containsKey(LGPL_CACHE)) {
			String tibcoHomeStr = paramMap.get(LGPL_CACHE);
			m_tibcoHomeLocation = FileUtils.resolvePath(null, tibcoHomeStr);

			m_isForCachingLgplItems = true;

			if (paramMap.size() != 1) {
				System.out.println("--lgplcache option may not be used in conjunction with any other options.");
				usage();
				throw new IllegalArgumentException("lgplcache option may only be used by itself.");
			}

			// Don't read any other parameters.

			return;
		}


		if (paramMap.containsKey(CACHE_LOC)) {
			m_cacheLocation = FileUtils.resolvePath(null, paramMap.get(CACHE_LOC));
		}

		// There are two mutually exclusive modes: a named Eclipse configuration with per-user
		// settings, or a local installation given by --eclipseLocation. Exactly one of
		// m_eclipseConfiguration and m_eclipseLocation is set.
		if (paramMap.containsKey(ECLIPSE_CONFIGURATION)) {
			m_eclipseConfiguration = FileUtils.resolvePath(null, paramMap.get(ECLIPSE_CONFIGURATION));
			if (paramMap.containsKey(ECLIPSE_LOC)) {
				System.out.println("The " + ECLIPSE_LOC + " parameter cannot be used at the same time as the --eclipseConfiguration parameter.");
				usage();
				throw new IllegalArgumentException("eclipseLocation may not be used in conjunction with --eclipseConfiguration.");
			}

			if (paramMap.containsKey(USER_SETTINGS)) {
				m_userSettings = FileUtils.resolvePath(null, paramMap.get(USER_SETTINGS));
			}

			// A missing settings file is only a warning. An empty Properties is used, so
			// getUserProperties is non-null in this mode.
			if ((m_userSettings == null) || (!m_userSettings.isFile())) {
				if (m_userSettings == null) {
					System.out.println("WARNING: No per-user settings file specified.  Using default settings.");
				} else {
					System.out.println("WARNING: Unable to find per-user settings file at <" + m_userSettings.toString() + ">.  Using default settings.");
				}
				m_userProperties = new Properties();
			} else {
				m_userProperties = propertiesFromFile(m_userSettings);
			}

		} else {
			// Without --eclipseConfiguration, --eclipseLocation is required and must be an
			// existing directory. An absent key passes null here, and the null check below rejects
			// a null result.
			m_eclipseLocation = FileUtils.resolvePath(null, paramMap.get(ECLIPSE_LOC));

			if ((m_eclipseLocation == null) || (!m_eclipseLocation.isDirectory())) {
				System.out.println("No eclipse folder found at " + ((m_eclipseLocation != null) ? m_eclipseLocation.toString() : "null"));
				usage();
				throw new IllegalArgumentException("No Eclipse installation folder found.");
			}
		}

		// The project file is required in both modes. Its parent directory is the base for every
		// relative path read from it.
		m_projectFile = FileUtils.resolvePath(null, paramMap.get(PROJECT_FILE));

		if ((m_projectFile == null) || (!m_projectFile.isFile())) {
			System.out.println("No project file found at " + ((m_projectFile != null) ? m_projectFile.toString() : "(parameter not specified)"));
			usage();
			throw new IllegalArgumentException("No project file found.");
		}

		m_projectFileDir = m_projectFile.getParentFile();

		Properties props = propertiesFromFile(m_projectFile);

		// Precedence is --outputFolder, then the project's outputFolder property, then "output".
		// For example, /w/app.properties with no override gives /w/output.
		String outputFolder = paramMap.get(OUTPUT_FOLDER);
		if (outputFolder == null) {
			outputFolder = props.getProperty("outputFolder", DEFAULT_OUTPUT_FOLDER);
		}

		if (props.containsKey("projectName")) {
			m_projectName = props.getProperty("projectName");
		}

		// Falls back to the project file's name up to its first dot, e.g. "dir/app.properties"
		// gives "app", and "dir/app" gives "app".
		if ((m_projectName == null) || (m_projectName.length() == 0)) {
			String pfileName = m_projectFile.getName();
			int dotIdx = pfileName.indexOf('.');
			m_projectName = (dotIdx > 0) ? pfileName.substring(0, dotIdx) : pfileName;
		}

		try {
			// A malformed update site URL also throws a subclass of IOException, so it ends up in
			// this catch with the canonicalize message.
			m_outputFolder = stringToCanonicalFile(m_projectFileDir, outputFolder);

			// Optional. A missing parameter yields null rather than an error, so
			// getFeatureOrderOutputFile may return null.
			m_featureOrderOutput = stringToCanonicalFile(m_projectFileDir, paramMap.get(FEATURE_ORDER_OUTPUT));
			m_testFeatures = FileUtils.fileListFromString(m_projectFileDir, props.getProperty("testFeatures"));
			m_otherFeatures = FileUtils.fileListFromString(m_projectFileDir, props.getProperty("otherFeatures"));
			// Only the exact string "true" turns this on. "TRUE" or "yes" leave it false.
			m_matchLatest = props.getProperty("matchLatest", "false").equals("true");
			m_updateSites = urlListFromString(props.getProperty("updateSites"));
			// Both search paths default to the project file's own directory.
			m_projectSearchPath = FileUtils.fileListFromString(m_projectFileDir, props.getProperty("projectSearchPath", "."));
			m_featureSearchPath = FileUtils.fileListFromString(m_projectFileDir, props.getProperty("featureSearchPath", "."));
			
			m_excludeFromBuildFeatures = stringListFromString(props.getProperty("excludeFeaturesList"));
		} catch (IOException e) {
			System.out.println("Unable to canonicalize file " + e.getMessage());
			throw new IllegalStateException("Error canonicalizing file.");
		}

		// Only the presence of the key is checked, so "--debug=false" still turns debug on.
		if (paramMap.containsKey(IS_DEBUG)) {
			m_isDebug = true;
		}

		// This runs after updateSites has been parsed, so a malformed URL in the project file
		// still fails even with --noremote.
		if (paramMap.containsKey(NO_REMOTE)) {
			// No remote retrieval allowed.
			m_updateSites = Collections.emptyList();
		}

		// These depend on m_outputFolder and must follow the block above. With output /w/output
		// the defaults become /w/output/configuration, /w/output/extensionLoc/eclipse and
		// /w/output/workspace.
		try {
			m_configurationLocation = stringToCanonicalFile(m_outputFolder, props.getProperty("configurationFolder", "configuration"));
			m_eclipseExtensionLocation = stringToCanonicalFile(m_outputFolder, props.getProperty("extensionLocation", "extensionLoc/eclipse"));
			m_workspaceLocation	= stringToCanonicalFile(m_outputFolder, props.getProperty("workspace", "workspace"));
		} catch (IOException ioe) {
			System.out.println("Unable to canonicalize file " + ioe.getMessage());
			throw new IllegalStateException("Error canonicalizing file.");
		}
	}

	/**
	 * Reads a properties file - may throw an exception if the file cannot be read.
	 * @param propertyFile : To be read.
	 * @return Properties from the file.
	 * @throws IllegalStateException : If there were errors reading the file.
	 */
	private Properties propertiesFromFile (File propertyFile) {
		// Any failure, including a missing file, becomes an IllegalStateException. That is why
		// callers test isFile() first when a missing file should only warn.
		Properties props = new Properties();
		try {
			InputStream stream = new BufferedInputStream(new FileInputStream(propertyFile));
			try {
				props.load(stream);
			} finally {
				stream.close();
			}
			return props;
		} catch (Exception e) {
			System.out.println("Error opening property file at " + propertyFile.toString());
			throw new IllegalStateException("Error opening project file", e);
		}
	}

	/**
	 * Utility method for converting a string representation of a location into
	 * a File.
	 * @param baseLoc : The starting location - relative paths are assumed to start from
	 * this path.  May be null if relativeOrAbsolutePath is absolute.  May not be null
	 * if relative.
	 * @param relativeOrAbsolutePath : Relative or absolute path as a string.
	 * @return Resolved File.
	 * @throws IOException
	 */
	private static File stringToCanonicalFile (File baseLoc, String relativeOrAbsolutePath) throws IOException {
		// A null path gives null instead of an exception. Canonicalization collapses "." and ".."
		// and may throw IOException.
		File result = null;
		if (relativeOrAbsolutePath != null) {
			File absLoc = FileUtils.resolvePath(baseLoc, relativeOrAbsolutePath);
			result = absLoc.getCanonicalFile();
		}
		return result;
	}

	/**
	 * Reads a list of values from a blank-delimited string.
	 * @param list : String value to read.
	 * @return List read.
	 */
	private static List<String> stringListFromString (String list) {
		// Splits on spaces and tabs only, with no empty tokens. Null or blank input gives an
		// empty, mutable list.
		List<String> result = new ArrayList<String> ();
		if (list != null) {
			StringTokenizer tok = new StringTokenizer(list, "\t ");
			while (tok.hasMoreTokens())
				result.add(tok.nextToken());
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Reads a list of urls from a string of whitespace-delimited URLs.
	 * @param urlList : List to be read as a string.
	 * @return List read.
	 *
	 * @throws IOException
	 **/
	public static List<URL> urlListFromString (String urlList)
			throws IOException {
		// Input order is kept. The first malformed entry throws and no partial list is returned.
		List<String> urlStrs = stringListFromString(urlList);
		List<URL> urls = new ArrayList<URL> ();
		for (String urlStr : urlStrs) {
			URL url = new URL(urlStr);
			urls.add(url);
		}

		return urls;
	}

	/**
	 * Outputs the usage information to System.out.
	 */
	public static void usage() {
		// paramNameStrs and paramDescStrs must have the same length and order, or descriptions are
		// misattributed or indexing fails.
		System.out.println("options:");
		for (int i = 0; i < paramNameStrs.length; ++i) {
			System.out.println("    " + paramNameStrs[i] + " : " + paramDescStrs[i]);
		}
	}

	/**
	 * Determines whether the given option name is valid or not.
	 * @param optionName
	 * @return true if it is valid.
	 */
	public static boolean isValidOption (String optionName) {
		// The match is exact and case-sensitive and includes the leading "--".
		return paramNames.contains(optionName);
	}

	/** Location of the XML file capturing the feature order */
	private File m_featureOrderOutput = null;

	/** Where the configuration is going to be built - main ini file location, etc. */
	private File m_configurationLocation;

	/** Where the expanded Eclipse extensions will be installed */
	private File m_eclipseExtensionLocation;

	/** Root location for the generated workspace. */
	private File m_workspaceLocation;

	/** Where projects can be found */
	private List<File> m_projectSearchPath;

	/** Where features can be found */
	private List<File> m_featureSearchPath;

	/** Parameter map. */
	private Map<String, String> m_parameters;

	/** Features excluded from build. */
	private List<String> m_excludeFromBuildFeatures;
	
	/** List of test features - may reference externalized locations */
	private List<File> m_testFeatures;

	/** List of other features - may reference externalized locations */
	private List<File> m_otherFeatures;

	/** List of update sites */
	private List<URL> m_updateSites;

	/** Whether or not we're running in debug mode. */
	private boolean m_isDebug = false;

	/**
	 * Whether or not we match the latest available build of the bottom end
	 * of a feature dependency, rather than the highest.
	 */
	private boolean m_matchLatest = false;

	/** Whether we're being asked to do everything required to work with LGPL items. */
	private boolean m_isForCachingLgplItems = false;

	/** Location of our TIBCO installation. */
	private File m_tibcoHomeLocation;

	/** Parameter names */
	private static final String PROJECT_FILE = "--project";
	private static final String ECLIPSE_CONFIGURATION = "--eclipseConfiguration";
	private static final String USER_SETTINGS = "--userSettings";
	private static final String ECLIPSE_LOC = "--eclipseLocation";
	private static final String CACHE_LOC = "--cacheLocation";
	private static final String OUTPUT_FOLDER = "--outputFolder";
	private static final String IS_DEBUG = "--debug";
	private static final String NO_REMOTE = "--noremote";
	private static final String LGPL_CACHE = "--lgplcache";
	private static final String FEATURE_ORDER_OUTPUT = "--featureOrderOutput";

	/** Descriptions of the command line arguments for usage(). */
	private static final String PROJECT_FILE_DESC =
		"Specifies the project configuration to use.";

	private static final String ECLIPSE_CONFIGURATION_DESC =
		"Specifies the configuration of Eclipse to use.";

	private static final String USER_SETTINGS_DESC =
		"Specifies where the per-user settings file might be found - used in conjunction with --eclipseConfiguration";

	private static final String ECLIPSE_LOC_DESC =
		"Specifies the base Eclipse installation to use.";

	private static final String CACHE_LOC_DESC =
		"Specifies the location of the installed cache.";

	private static final String OUTPUT_FOLDER_DESC =
		"Specifies the output location for updates.";

	private static final String IS_DEBUG_DESC =
		"Turn on debugging.";

	private static final String NO_REMOTE_DESC =
		"Do not retrieve features over the network (use local cache only).";

	private static final String LGPL_CACHE_DESC =
		"Cache lgpl items from a local TIBCO install folder.  May not be used with other options.";

	private static final String FEATURE_ORDER_OUTPUT_DESC =
		"Location to generate an XML file that captures a topological sort"
		+ "of the features involved in the workspace.";

	/** Names of each of the input arguments */
	private static String[] paramNameStrs = {
		PROJECT_FILE,
		ECLIPSE_LOC,
		CACHE_LOC,
		OUTPUT_FOLDER,
		IS_DEBUG,
		NO_REMOTE,
		LGPL_CACHE,
		FEATURE_ORDER_OUTPUT,
		ECLIPSE_CONFIGURATION,
		USER_SETTINGS,
	};

	/*
	 The order on the description strings needs to match the order of the param
	 names.
	 */
	private static String[] paramDescStrs = {
		PROJECT_FILE_DESC,
		ECLIPSE_LOC_DESC,
		CACHE_LOC_DESC,
		OUTPUT_FOLDER_DESC,
		IS_DEBUG_DESC,
		NO_REMOTE_DESC,
		LGPL_CACHE_DESC,
		FEATURE_ORDER_OUTPUT_DESC,
		ECLIPSE_CONFIGURATION_DESC,
		USER_SETTINGS_DESC,
	};

	/** Arguments in set form - valid arguments only */
	private static Set<String> paramNames = new HashSet<String> ();

	static {
		// Static initializers run in textual order, so paramNameStrs is already filled here. A
		// name added to that array becomes accepted by parseArgs.
		paramNames.addAll(Arrays.asList(paramNameStrs));
	}

	/**
	 * Obtains the supplied parameter map.
	 * @return Parameters read
	 */
	public Map<String, String> getParameters () { return m_parameters; }
	
	public List<File> getTestFeatures () { return m_testFeatures; }

	public List<File> getOtherFeatures () { return m_otherFeatures; }

	public File getProjectFile () { return m_projectFile; }

	public void setProjectFile (File file) { m_projectFile = file; }

	public File getConfigurationLocation () { return m_configurationLocation; }

	public File getEclipseExtensionLocation () { return m_eclipseExtensionLocation; }

	/**
	 * Always null for this configuration.
	 */
	public File getToolsExtensionLocation () { return null; }

	public List<File> getProjectSearchPath () { return m_projectSearchPath; }

	public List<File> getFeatureSearchPath () { return m_featureSearchPath; }

	public String getProjectName () { return m_projectName; }

	public void setProjectName (String name) {
		m_projectName = name;
	}

	public File getOutputFolder () { return m_outputFolder; }

	/**
	 * Null in --eclipseConfiguration mode.
	 */
	public File getEclipseLocation () { return m_eclipseLocation; }

	public File getUserSettings () { return m_userSettings; }

	public Properties getUserProperties () { return m_userProperties; }

	/**
	 * Null in --eclipseLocation mode.
	 */
	public File getEclipseConfiguration () { return m_eclipseConfiguration; }

	public File getWorkspaceLocation () { return m_workspaceLocation; }

	public boolean isDebug () { return m_isDebug; }

	public List<URL> getUpdateSites () { return m_updateSites; }

	public List<String> getExcludedFromBuildFeatures () { return m_excludeFromBuildFeatures; }
	
	public File getLocalSiteCache () { return m_cacheLocation; }

	public boolean isCachingLgplItems () { return m_isForCachingLgplItems; }

	public File getTibcoHomeLocation () { return m_tibcoHomeLocation; }

	public File getFeatureOrderOutputFile () { return m_featureOrderOutput; }

	public boolean isMatchingLatest () { return m_matchLatest; }
	
	/**
	 * Parses command line arguments.
	 * @param args : Arguments to be parsed.
	 * @param ignoreSingles : Whether or not to ignore arguments that don't start with "--".
	 * @return Map created.
	 */
	public static Map<String, String> parseArgs (Object args, boolean ignoreSingles) {
		// args is typed as Object so raw input can be passed. Anything other than String[] is
		// rejected after printing usage.
		if (args == null) {
			System.out.println("No arguments passed.");
			InvocationConfiguration.usage();
			throw new IllegalArgumentException("No arguments passed.");
		}

		if (!(args instanceof String[])) {
			System.out.println("Expecting an array of String parameters.");
			InvocationConfiguration.usage();
			throw new IllegalArgumentException("Expecting String arguments.");
		}

		Map<String, String> result = new HashMap<String, String> ();

		String[] strArgs = (String[]) args;
		for (String arg : strArgs) {
			// With ignoreSingles, arguments not starting with "--" are skipped without validation.
			// Otherwise every argument must be a known option.
			if (!ignoreSingles || arg.startsWith("--")) {
				// The split happens at the first '=', so values may contain '='. For example,
				// "--project=a=b.p" gives key "--project" and value "a=b.p". A repeated option
				// keeps its last value.
				int equalsIdx = arg.indexOf('=');
				if (equalsIdx >= 0) {
					String key = arg.substring(0, equalsIdx);
					String value = arg.substring(equalsIdx + 1);
					validateOption(key);
					result.put(key, value);
				} else {
					validateOption(arg);
					// A bare flag maps to "true", and consumers check only its presence.
					result.put(arg, Boolean.TRUE.toString());	// Say it's true as a boolean
				}
			}
		}

		return result;
	}

	/**
	 * An option name gets validated.  Throws an IllegalArgumentException if
	 * it is not valid.  Outputs usage() message in this case too.
	 * @param optionName
	 */
	public static void validateOption(String optionName) {
		if (!InvocationConfiguration.isValidOption(optionName)) {
			System.out.println("Unrecognized option " + optionName);
			InvocationConfiguration.usage();
			throw new IllegalArgumentException("Unrecognized option");
		}
	}
}
