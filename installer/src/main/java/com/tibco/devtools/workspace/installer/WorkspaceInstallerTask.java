/*
 * Ant task that gathers workspace install settings from attributes and nested path elements and
 * hands them to a separate Eclipse process that does the install. execute normalizes the raw
 * settings into filtered lists, validates them, prepares the Eclipse configuration folder and an
 * OS shortcut, writes the task as config XML and launches Eclipse on it. The
 * WorkspaceInstallConfig getters expose the normalized values, so most hold meaningful data only
 * after normalizeSettings has run.
 */
package com.tibco.devtools.workspace.installer;

import com.tibco.devtools.workspace.installer.tasks.AnyItem;
import com.tibco.devtools.workspace.installer.tasks.AnyItem.FeatureItem;
import com.tibco.devtools.workspace.installer.utils.EclipseUtils;
import com.tibco.devtools.workspace.installer.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static com.tibco.devtools.workspace.installer.tasks.AnyItem.checkNullVariable;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.ExitStatusException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class WorkspaceInstallerTask extends Task implements
        WorkspaceInstallConfig
{

    /**
     * Normalization must come before validation, because validate checks the normalized feature
     * search path list rather than the raw Path; any exception from setup or launch is rethrown as
     * a BuildException.
     */
    public void execute() throws BuildException {
        int status = 0;
        normalizeSettings();
        validate();

        try {
            EclipseUtils.createConfigFolder(m_eclipseLocation, m_configurationLocation, m_extensionLocation, m_workspaceLocation, null);
            EclipseUtils.createOsShortcut(m_projectName, m_eclipseLocation, m_configurationLocation, m_outputFolder);
            
    		// Serialize ourselves as XML to make the rest of the 
    		// information available to the Eclipse process
    		// Pass this XML to Eclipse as part of commandline.
            File configFile = EclipseUtils.createWorkspaceInstallConfigXml(this);            
			// The inner finally removes the temporary config file whether the launch returns or
			// throws.
			try {
				status = EclipseUtils.launchEclipse(configFile, m_eclipseLocation, m_isInternalDebug, m_workspaceLocation, m_configurationLocation, "com.tibco.devtools.workspace.installer.workspaceInstaller");
			} finally {
				FileUtils.blindlyDelete(configFile);
			}
        } catch (IOException e1) {
            throw new BuildException(e1);
        } catch (InterruptedException e1) {
            throw new BuildException(e1);
        } catch (Exception e1) {
            throw new BuildException(e1);
        }
        
        // A nonzero status fails the build with the same code, e.g. Eclipse exiting with 13 gives
        // an ExitStatusException carrying 13.
        if (status != 0)
        	throw new ExitStatusException("Eclipse exited with status " + status, status);

    }
    
    public void setInternalDebug(boolean isDebug) {
        m_isInternalDebug = isDebug;
    }

    /**
     * File attributes pass through checkNullVariable and whatever it returns, possibly null, is
     * stored; validate later rejects required settings that end up null.
     */
    public void setWorkspace(File workspaceLocation) {
        m_workspaceLocation = checkNullVariable(workspaceLocation);
    }

    public void setProjectname(String projectName) {
        m_projectName = projectName;
    }

    public void setConfiguration(File configurationLocation) {
        m_configurationLocation = checkNullVariable(configurationLocation);
    }

    public void setBaseEclipse(File eclipseLocation) {
        m_eclipseLocation = checkNullVariable(eclipseLocation);
    }

    public void setLocalsitecache(File localSiteCache) {
        m_localSiteCache = checkNullVariable(localSiteCache);
    }
    
    public void setFeatureorderoutput(File featureOrderOutput) {
        m_featureOrderOutput = checkNullVariable(featureOrderOutput);
    }

    public void setExtensionlocation(File extensionLocation) {
        m_extensionLocation = checkNullVariable(extensionLocation);
    }

    /**
     * The value is discarded; this attribute only prints a deprecation notice and has no effect.
     */
    public void setForceequivalentmatchforbuildfeatures(boolean force) {
        System.out.println("forcequivalaentmatchforbuildfeatures is deprecated and doesn't do anything.");
    }

    public void setMatchLatest(boolean matchLatest) {
        m_matchLatest = matchLatest;
    }

    public void setDestdir(File outputFolder) {
        m_outputFolder = checkNullVariable(outputFolder);
    }

    public void setUseremotesites(boolean useRemoteSites) {
        m_isUsingRemoteSites = useRemoteSites;
    }

    /**
     * A syntax error in the list surfaces as IllegalArgumentException with the IOException as
     * cause; the parsed list is emptied later if remote sites are off.
     */
    public void setUpdatesites(String updateSiteList) {
        try {
            m_updateSites = InvocationConfiguration.urlListFromString(updateSiteList);
        } catch (IOException urlEx) {
            throw new IllegalArgumentException("Unrecognized URL syntax.", urlEx);
        }
    }    

    /**
     * Ant calls this once per nested element; the first call creates a project-bound PathItem and
     * later calls append to it, so several elements merge into one path.
     */
    public void addTestFeature(Path testFeature) {
        if (m_testFeatures == null) {
        	m_testFeatures = new PathItem(getProject());
        }
        m_testFeatures.add(testFeature);
    }

    public void addOtherFeature(Path otherFeature) {
        if (m_otherFeatures == null) {
        	m_otherFeatures = new PathItem(getProject());
        }
        m_otherFeatures.add(otherFeature);
    }

    /**
     * If this stays unset or empty, normalizeSettings reuses the feature search path instead.
     */
    public void addProjectSearchPath(Path projectSearchPath) {
        if (m_projectSearchPath == null)
        	m_projectSearchPath = new PathItem(getProject());
        m_projectSearchPath.add(projectSearchPath);
    }

    public void addFeatureSearchPath(Path featureSearchPath) {
        if (m_featureSearchPath == null) 
        	m_featureSearchPath = new PathItem(getProject());
        m_featureSearchPath.add(featureSearchPath);
    }

    /**
     * Ant fills the returned item's attributes after it is added, so its value is read only later,
     * in normalizeSettings.
     */
    public FeatureItem createExcludedFeature() {
        FeatureItem item = new FeatureItem();
        m_excludedFromBuildFeatures.add(item);
        return item;
    }

    public File getEclipseExtensionLocation() {
        return m_extensionLocation;
    }

    public File getToolsExtensionLocation() {
    	// Always null; this task offers no way to set a tools extension location.
    	return null;
    }

    public List<String> getExcludedFromBuildFeatures() {
        return m_excludedFromBuildFeatureStrs;
    }

    /**
     * Null before execute normalizes settings, and still null if no feature search path was
     * nested, in which case validate stops the build.
     */
    public List<File> getFeatureSearchPath() {
        return m_featureSearchPathFiles;
    }

    public File getLocalSiteCache() {
        return m_localSiteCache;
    }

    public List<File> getOtherFeatures() {
        return m_otherFeatureFiles;
    }

    public File getOutputFolder() {
        return m_outputFolder;
    }

    public List<File> getProjectSearchPath() {
        return m_projectSearchPathFiles;
    }

    public List<File> getTestFeatures() {
        return m_testFeatureFiles;
    }

    public List<URL> getUpdateSites() {
        return m_updateSites;
    }

    public File getFeatureOrderOutputFile() {
        return m_featureOrderOutput;
    }

    public boolean isMatchingLatest() {
        return m_matchLatest;
    }

    /**
     * Checks run in a fixed order and the first missing setting stops the build. With
     * useremotesites true update sites are required; with it false a local site cache is required.
     */
    private void validate() {
        if (m_eclipseLocation == null) 
            throw new BuildException("Eclipse location (baseeclipse attribute) not specified");
        
        // A nested feature search path whose entries are all filtered out counts as missing, e.g.
        // one naming only a nonexistent directory.
        if (m_featureSearchPathFiles == null || m_featureSearchPathFiles.size() == 0) 
            throw new BuildException("Feature search path (featuresearchpath nested element) not specified");

        if (m_outputFolder == null) 
            throw new BuildException("Output folder (destdir attribute) not specified");
        
        if (m_workspaceLocation == null) 
            throw new BuildException("Workspace location (workspace attribute) not specified");
        
        if (m_configurationLocation == null) 
            throw new BuildException("Configuration location (configuration attribute) not specified");

        if (m_isUsingRemoteSites && (m_updateSites == null || m_updateSites.size() == 0)) 
            throw new BuildException("Update sites (updatesites attribute) not set, but use remote sites is true (useremotesites attribute)");

        if ((!m_isUsingRemoteSites) && (m_localSiteCache == null))
            throw new BuildException("Local cache (localsitecache attribute) not set, but use remote sites is false (useremotesites attribute)");
    }
    
    // Convert any variable-sucking settings into settings explicitly null.
    private void normalizeSettings() {
    	m_excludedFromBuildFeatureStrs = normalizeAnyItems(m_excludedFromBuildFeatures);
    	if (m_featureSearchPath != null) {
    		m_featureSearchPathFiles = extractNormalizedDirs(m_featureSearchPath);
    	}
    	
    	if (m_projectSearchPath != null) { 
    		m_projectSearchPathFiles = extractNormalizedDirs(m_projectSearchPath);
    	}
    	
    	// The fallback tests the raw path's element count, so a project path whose entries are all
    	// filtered out yields an empty list rather than the feature search path.
    	if ((m_projectSearchPath == null) || (m_projectSearchPath.size() == 0)) 
    		m_projectSearchPathFiles = m_featureSearchPathFiles;
    	
    	if (m_otherFeatures == null)
    		m_otherFeatures = new PathItem(getProject());
    	m_otherFeatureFiles = extractNormalizedFiles(m_otherFeatures);
    	
    	if (m_testFeatures == null)
    		m_testFeatures = new PathItem(getProject());
    	m_testFeatureFiles = extractNormalizedFiles(m_testFeatures);
    	
    	// With remote sites off, sites given through updatesites are discarded, leaving an empty
    	// non-null list.
    	if (!m_isUsingRemoteSites) {
    		if (m_updateSites == null) 
    			m_updateSites = new ArrayList<URL>();
    		m_updateSites.clear();
    	}
    }
    
    /**
     * Collects item values in order, keeping one only when checkNullVariable returns non-null for
     * it; three items with one mapped to null give two values.
     */
    private static <T> List<T> normalizeAnyItems(List<? extends AnyItem<T>> items)
    {
    	List<T> result = new ArrayList<T>(items.size());
    	for (AnyItem<T> item : items) {
    		if (null != checkNullVariable(item.getValue()))
    			result.add(item.getValue());
    	}
    	
    	return result;
    }
    
    /**
     * Keeps only existing directories from the path's resolved entries. Entries that are empty,
     * all whitespace or contain "${" (an unexpanded Ant property) are skipped before any
     * file-system check, so "${src}/features" is dropped, as is an entry naming a regular file.
     */
    private static List<File> extractNormalizedDirs(PathItem path) {
    	List<File> result = new ArrayList<File>();
    	String[] pathList = path.list();
    	for (String element : pathList) {
    		if ((element == null)
                || (element.length() == 0)
                || (element.trim().length() == 0)
                || (element.indexOf("${") >= 0))
    			continue;
    		
    		File file = new File(element);
    		if ((file == null)
                || !file.exists()
                || !file.isDirectory())
    			continue;
    		
    		result.add(file);
    	}
    	
    	return result;
    }
    
    /**
     * Same filtering as extractNormalizedDirs, except that it keeps existing regular files and
     * drops directories.
     */
    private static List<File> extractNormalizedFiles(PathItem path) {
    	List<File> result = new ArrayList<File>();
    	String[] pathList = path.list();
    	for (String element : pathList) {
    		if ((element == null)
                || (element.length() == 0)
                || (element.trim().length() == 0)
                || (element.indexOf("${") >= 0))
    			continue;
    		
    		File file = new File(element);
    		if ((file == null)
                || !file.exists()
                || !file.isFile())
    			continue;
    		
    		result.add(file);
    	}
    	
    	return result;
    }
    
    public static class PathItem extends Path {
        public PathItem(Project p) {
        	super(p);
        }
    }

    private boolean          					m_isInternalDebug = false;
    // Attributes
    private String           					m_projectName = "Unnamed Project";
    private File             					m_eclipseLocation;
    private File             					m_localSiteCache;
    private File             					m_featureOrderOutput;
    private File             					m_outputFolder;
    private File             					m_extensionLocation;
    private File             					m_workspaceLocation;
    private List<URL>        					m_updateSites;
    private File             					m_configurationLocation;
    /**
     * Defaults to true, so a task that sets neither updatesites nor useremotesites fails
     * validation for missing update sites.
     */
    private boolean          					m_isUsingRemoteSites = true;
    // Elements
    private PathItem         					m_testFeatures;
    private PathItem         					m_otherFeatures;
    private PathItem        	 				m_projectSearchPath; 
    private PathItem         					m_featureSearchPath;
    /**
     * Created up front so normalizeAnyItems always receives a list, even when no excluded features
     * are nested.
     */
    private List<FeatureItem>       			m_excludedFromBuildFeatures = new ArrayList<FeatureItem>();
    // Normalized :
    private List<String>               			m_excludedFromBuildFeatureStrs;
    private List<File>                 			m_featureSearchPathFiles;
    private List<File>                 			m_otherFeatureFiles;
    private List<File>                 			m_projectSearchPathFiles;
    private List<File>                 			m_testFeatureFiles;

    private boolean          					m_matchLatest = false;
}
