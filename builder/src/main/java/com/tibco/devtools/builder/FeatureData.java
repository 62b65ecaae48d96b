package com.tibco.devtools.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.pde.internal.build.AssemblyInformation;
import org.eclipse.pde.internal.build.ant.AntScript;
import org.eclipse.pde.internal.build.site.BuildTimeFeature;
import org.eclipse.pde.internal.build.site.BuildTimeSite;
import org.eclipse.pde.internal.build.site.BuildTimeSiteFactory;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.VersionedIdentifier;

/**
 * Class which contains information and other objects such as scripts for
 * feature.xml files of the BuildConfiguration being built.
 */
public class FeatureData implements AssemblyConstants
{
    private String version;
    /**
     * label is set only as a side effect of createBuildSiteFactory, so it stays null until
     * getBTSFactory first builds the factory.
     */
    private String label;
    private BuildConfiguration buildConfig;
    private BuildTimeSiteFactory buildTimeSiteFactory;
    private AssemblyInformation assemblyInformation;
    private AntScript script;
    private File scriptFile;
    private BuildTimeFeature feature;
    
    /**
     * Constructor.
     * 
     * @param bc
     *            Parent BuildConfig.
     */
    public FeatureData(BuildConfiguration bc)
    {
        buildConfig = bc;
    }
    
    /**
     * Utility routine that gets the BuildTimeSiteFactory and creates it if it
     * doesn't yet exist.
     * 
     * @return BuildTimeSiteFactory created for the given FEATURE feature name
     *         and feature.xml file.
     */
    public BuildTimeSiteFactory getBTSFactory()
    {
        // The factory is built once and cached. If creation fails, the field stays null, the
        // checked exception is rethrown unchecked, and the next call tries again.
        if (buildTimeSiteFactory == null)
        {
            try
            {
                createBuildSiteFactory();
            }
            catch (CoreException ce)
            {
                throw new RuntimeException(ce);
            }
            catch (IOException ioe)
            {
                throw new RuntimeException(ioe);
            }
            
        }
        return buildTimeSiteFactory;
    }
    
    /**
     * Gets the AssemblyInformation set associated with the given
     * feature.xml file. Will create a new one if not yet available.
     * 
     * @return Assembly information.
     */
    public AssemblyInformation getAssemblyInformation()
    {
        if (assemblyInformation == null)
            assemblyInformation = new AssemblyInformation();
        return assemblyInformation;
    }
    
    /**
     * Gets the AntScript associated with the given feature.xml file.
     * Will create a new one if not yet available.
     * 
     * @return Ant script.
     */
    public AntScript getScript()
        throws IOException
    {
        if (script == null)
        {
            // assemble.xml in the source location is truncated when the stream opens. It is opened
            // once per FeatureData, and getScriptFile returns null before this runs.
            scriptFile = new File(buildConfig.getSourceLocation(), "assemble.xml"); //$NON-NLS-1$
            FileOutputStream fileOutputStream = new FileOutputStream(scriptFile);
            script = new AntScript(fileOutputStream);
        }
        return script;
    }
    
    /**
     * @return The assemble.xml Ant script file, or {@code null} if the script
     *         has not been created yet.
     */
    public File getScriptFile()
    {
        return scriptFile;
    }
    
    /**
     *
     * @return The TestData associated with the given feature.xml file.
     */
    public TestData getTestData()
    {
        return testData;
    }
    
    /**
     * 
     * @return The JavadocData associated with the given feature.xml file.
     */
    public JavadocData getJavadocData()
    {
        return this.javadocData;
    }
    
    /**
     * @return The BuildTimeFeature associated with the given feature.xml file.
     */
    public BuildTimeFeature getFeature()
    {
        return feature;
    }
    
    /**
     * @return VersionedIdentifier of the found feature.
     */
    public VersionedIdentifier getVersionedIdentifier()
    {
        // This throws NullPointerException until findFeature has set feature.
        return feature.getVersionedIdentifier();
    }
    
    /**
     * @return The current feature version.
     */
    public String getVersion()
    {
        return version;
    }
    
    /**
     * @return Whether or not there are auxiliary features to process for the
     *         BuildConfig currently affiliated with this FeatureData.
     */
    public boolean hasAuxiliaryFeatures()
    {
        // Only CODE features can report auxiliaries. Every other feature type returns false.
        if (buildConfig.getFeatureType().equals(FeatureType.CODE))
            return buildConfig.hasAuxiliaries();
        return false;
    }
    
    /**
     * 
     * @return The label for the feature.xml file of this build.
     */
    public String getLabel()
    {
        return label;
    }
    
    /**
     * Getter for sourceFolders.
     * 
     * @param id
     *            An plug-in/bundle ID to look for.
     * 
     * @return The source folders which belong to the given ID or {@code null}.
     */
    public Collection<String> getSourceFoldersById(String id)
    {
        // The result is null for an id whose build.properties had no 'source.' entry, because
        // addSourcePaths stores no empty collections.
        return sourceFoldersById.get(id);
    }
    
    /**
     * Record any id which doesn't need to be exploded.
     * 
     * @param id
     *            Eclipse plugin ID which can be left unpacked.
     */
    public void addUnpackedBundleId(String id)
    {
        unpackedBundleId.add(id);
    }   
    
    /**
     * @return The {@link Set} of {@link String}s where the plugin or OSGi
     *         bundle (as per the ID) doesn't need to be exploded before
     *         inclusion but can be left unpacked.
     *         <p>
     *         The resulting set might be empty but not {@code null}.
     */
    public Set<String> getUnpackedBundleIds()
    {
        // This returns the live set, so changes made by the caller change this object.
        return unpackedBundleId;
    }    
    
    /**
     * Finds the feature provided by the given plug-ins.
     * 
     * @param site
     *            Either a BuildTimeSite obtained from ISiteFactory or
     *            BuildTimeSiteFactory.
     */
    public void findFeature(BuildTimeSite site)
        throws CoreException
    {
        // This replaces any earlier feature, and it looks the feature up by the same name and
        // version that createBuildSiteFactory uses.
        feature = (BuildTimeFeature)site.findFeature(buildConfig.getFeatureName(), version, true);
    }
    
    /**
     * @return A String representation of this object for debugging purposes. No
     *         specific format is determined.
     */
    @Override public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        return buffer.toString();
    }
    
    private void createBuildSiteFactory()
        throws CoreException, IOException
    {
        List<String> tmpSitePath = new ArrayList<String>(1);
        // The first site path is source/features/<feature name>/feature.xml. The extension
        // location is added only if it exists as a directory.
        tmpSitePath.add(0, new Path(buildConfig.getSourceLocation().getCanonicalPath())
            .append("features") //$NON-NLS-1$
            .append(buildConfig.getFeatureName())
            .append("feature.xml") //$NON-NLS-1$
            .toOSString());
        if (buildConfig.getExtensionLocation().exists()
            && buildConfig.getExtensionLocation().isDirectory())
        {
            tmpSitePath.add(buildConfig.getExtensionLocation().getCanonicalPath());
        }
        // first, just use a tmp site factory and site to get the real site path list
        // this could possibly cause problems if there is another site
        // file in addition to these. Is that ever the case?
        BuildTimeSiteFactory tempBuildSiteFactory = new BuildTimeSiteFactory();
        tempBuildSiteFactory.setSitePaths(tmpSitePath.toArray(new String [tmpSitePath.size()]));
        IFeature feature = ((BuildTimeSite) tempBuildSiteFactory.createSite()).findFeature(buildConfig.getFeatureName(), version, true);
        label = feature.getLabel();
        // Compute the list of plugin dependencies in feature.xml
        List<String> newSitePaths = new ArrayList<String>(tmpSitePath.size()
            + feature.getPluginEntryCount());
        IPath base = new Path(buildConfig.getSourceLocation().getCanonicalPath());
        
        // Every included plug-in must exist as source/plugins/<id> as a directory, or the build
        // stops with IllegalArgumentException. Its source folders are recorded as a side effect.
        for (final IPluginEntry plugin : feature.getPluginEntries())
        {
            final String id = plugin.getVersionedIdentifier().getIdentifier();
            final String pluginFolder = base.append("plugins").append(id).toOSString(); //$NON-NLS-1$
            final File pluginFolderFile = new File(pluginFolder);
            
            if (!pluginFolderFile.isDirectory())
                throw new IllegalArgumentException("Found no folder named " + pluginFolder + " for included plug-in " + plugin.getVersionedIdentifier());
            newSitePaths.add(pluginFolder);
            addSourcePaths(pluginFolderFile, id);
        }
        // Plug-in folders come first in the site paths, followed by feature.xml and the extension
        // location.
        newSitePaths.addAll(tmpSitePath);   // the plugins come first, then these
        if (buildConfig.getLogLevel().equals(LogLevel.VERBOSE))
        {
            // Replacing commas with line breaks prints one site path per line.
            System.out.println("Setting site paths: " + newSitePaths.toString().replace(',', '\n'));
        }
        buildTimeSiteFactory = new BuildTimeSiteFactory();
        buildTimeSiteFactory.setSitePaths(newSitePaths.toArray(new String [newSitePaths.size()]));
    }
    
    /**
     * Adds the entries of 'source.' lines from the given folders' build.properties
     * files.
     * 
     * @param pluginFolderFile
     *            The plug-in folder that should be checked.
     * @param id
     *            The plug-in's ID in case no entry exists.
     */
    private void addSourcePaths(File pluginFolderFile, String id)
    {
        Properties buildProps = new Properties();
        File buildPropsFile = new File(pluginFolderFile, "build.properties"); //$NON-NLS-1$
        // The path is set up front so that the error message still has a value if getCanonicalPath
        // itself throws.
        String path = ""; //$NON-NLS-1$
        try
        {
            path = buildPropsFile.getCanonicalPath();
            // A missing or unreadable build.properties aborts with RuntimeException.
            FileInputStream buildPropsStream = new FileInputStream(buildPropsFile);
            try
            {
                buildProps.load(buildPropsStream);
            }
            finally
            {
                buildPropsStream.close();
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Trying to load " + path, e); //$NON-NLS-1$
        }
        
        Collection<String> folders;
        // Folders found for an id are merged with those recorded earlier under the same id.
        if (sourceFoldersById.containsKey(id))
        {
            folders = sourceFoldersById.get(id);
        }
        else
        {
            folders = new HashSet<String>();
        }
        for (Iterator<?> keys = buildProps.keySet().iterator(); keys.hasNext();)
        {
            String key = (String) keys.next();
            if (key.startsWith("source.")) //$NON-NLS-1$
            {
                try
                {
                    // Each value is split on commas, trimmed and resolved against the plug-in
                    // folder. For example, "source.. = src, gen" gives the canonical paths
                    // <plugin>/src and <plugin>/gen.
                    for (String srcFolder : buildProps.getProperty(key).split(",")) //$NON-NLS-1$
                    {
                        folders.add(new File(pluginFolderFile, srcFolder.trim()).getCanonicalPath());
                    }
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        // An id with no folders is not stored, which keeps empty collections out of
        // sourceFoldersById.
        if (!folders.isEmpty())
        {
            sourceFoldersById.put(id, folders);
        }
        else
        {
            if (buildConfig.getLogLevel().equals(LogLevel.VERBOSE))
                System.out.println("build.properties of " + id + " had no 'source.' entry"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    /**
     * Inner class which contains information and other objects such as scripts
     * for test feature.xml files of the BuildConfiguration being built.
     */
    public class TestData
    {
        private AntScript internalAnt;
        private AntScript publishedAnt;
        
        /**
         * Constructor.
         */
        TestData()
        {}
        
        /**
         * Gets the AntScript associated with the internal test feature.
         *
         * @return Ant script.
         */
        public AntScript getInternalTestsScript()
        {
            return internalAnt;
        }
        
        /**
         * Gets the AntScript associated with the published test feature.
         *
         * @return Ant script.
         */
        public AntScript getPublishedTestsScript()
        {
            return publishedAnt;
        }
        
        /**
         * Creates a test feature for this FeatureData object.
         * 
         * @throws IOException
         *             If a test script file cannot be created.
         */
        public void setTestFeature()
            throws IOException
        {
            // Both scripts are written into the source location, and any existing files with these
            // names are truncated.
            File testFile = new File(buildConfig.getSourceLocation(), "internal-tests.xml"); //$NON-NLS-1$
            FileOutputStream fOStream = new FileOutputStream(testFile);
            internalAnt = new AntScript(fOStream);
            testFile = new File(buildConfig.getSourceLocation(), "published-tests.xml"); //$NON-NLS-1$
            fOStream = new FileOutputStream(testFile);
            publishedAnt = new AntScript(fOStream);
        }
        
        /**
         * Sets the AntScript associated with the internal test feature.
         * 
         * @param script
         *            Ant script to use.
         */
        public void setInternalTestsScript(AntScript script)
        {
            this.internalAnt = script;
        }
        
        /**
         * Sets the AntScript associated with the published test feature.
         * 
         * @param script
         *            Ant script to use.
         */
        public void setPublishedTestsScript(AntScript script)
        {
            this.publishedAnt = script;
        }
    }
    
    /**
     * Inner class which contains information and other objects such as scripts
     * for javadoc.xml files of the BuildConfiguration being built. Works
     * similarly to TestData.
     */
    public class JavadocData
    {
        /**
         * source and packages keep their order and duplicates. classpath is a HashSet, so it drops
         * duplicates and has no defined order.
         */
        private List<String> source = new ArrayList<String>();
        private List<String> packages = new ArrayList<String>();
        private Collection<String> classpath = new HashSet<String>();
        /**
         * The data stays inactive until activate is called.
         */
        private boolean active = false;
        
        /**
         * Constructor.
         */
        JavadocData()
        {}
        
        /**
         * Activates this JavadocData by setting the 'active' flag to {@code true}.
         */
        public void activate()
        {
            active = true;
        }
        
        /**
         * @return Whether or not this javadoc feature was activated and contains useful data.
         */
        public boolean isActive()
        {
            return active;
        }
        
        /**
         * Getter for source.
         * 
         * @return The source.
         */
        public List<String> getSource()
        {
            return source;
        }
        
        /**
         * Getter for packages.
         * 
         * @return The packages.
         */
        public List<String> getPackages()
        {
            return packages;
        }
        
        /**
         * Getter for classpath.
         * 
         * @return The classpath.
         */
        public Collection<String> getClasspath()
        {
            return classpath;
        }
        
        
        /**
         * Adds a collection of string objects to the source javadoc arrayList for the
         * given FEATURE feature.
         * 
         * @param sourceFolders
         *            A list of paths that should be added as source folders
         *            for javadoc extraction or empty collection if none.
         */
        public void addToSource(Collection<String> sourceFolders)
        {
            source.addAll(sourceFolders);
        }
        
        /**
         * Adds one or more paths to the set of classpaths for the current FEATURE
         * feature.
         * 
         * @param classpaths
         *            One or more path which need to be added to the current list
         *            or an empty collection if none.
         */
        public void addToClasspath(Collection<String> classpaths)
        {
            classpath.addAll(classpaths);
        }
        
        
        /**
         * Adds a string object to the packages list for the
         * given FEATURE feature.
         * 
         * @param packageName
         *            The string object to be added.
         */
        public void addPackage(String packageName)
        {
            packages.add(packageName);
        }
    }
    
    /**
     * These initializers run before the constructor body even though they are declared last. The
     * inner objects are bound to this FeatureData and use its buildConfig.
     */
    private TestData testData = new TestData();       // test output
    private JavadocData javadocData = new JavadocData(); // javadoc output
    private HashMap<String, Collection<String>> sourceFoldersById = new HashMap<String, Collection<String>>(); // folder names for 'source.' build.properties entries
    /**
     * The set starts empty and is never replaced, so getUnpackedBundleIds never returns null.
     */
    private HashSet<String> unpackedBundleId = new HashSet<String>();
}
