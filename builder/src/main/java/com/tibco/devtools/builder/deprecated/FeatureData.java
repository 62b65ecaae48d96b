/*
 * Keeps the state for assembling one feature of a build configuration. getBTSFactory lazily builds
 * a site factory. To do so it reads the feature from a temporary site, which sets label. It also
 * records each plug-in's source folders from build.properties, and lists plugins/<id> folders
 * ahead of the feature.xml and extension paths. So getLabel and getSourceFoldersById return data
 * only after getBTSFactory has run. getFeature and getVersionedIdentifier depend on findFeature
 * having been called first. getScript lazily opens assemble.xml in the source location. The inner
 * TestData and JavadocData collect test scripts and javadoc inputs for the same configuration.
 */
package com.tibco.devtools.builder.deprecated;

import com.tibco.devtools.builder.AssemblyConstants;
import com.tibco.devtools.builder.BuildConfiguration;
import com.tibco.devtools.builder.utilities.FeatureType;
import com.tibco.devtools.builder.utilities.LogLevel;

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

@SuppressWarnings({"nls", "restriction"})
public class FeatureData implements AssemblyConstants
{	

	/* Attributes */

	/** The version of the feature */
	private String version;
	
	/** The label of the feature */
	private String label;

	/* The configuration under which this feature is to be built */
	private BuildConfiguration buildConfig;

	/** Data necessary for the creation of the AntScript file **/

	private BuildTimeSiteFactory buildTimeSiteFactory;

	// Created on first request by getAssemblyInformation and then shared by every later caller.
	private AssemblyInformation assemblyInformation;

	private AntScript script;

	private BuildTimeFeature feature;

	// Stays null until getScript has run for the first time.
	private File scriptFile;
	
	private TestData testData = new TestData();
	
	private JavadocData javadocData = new JavadocData();
	
	// Maps a plug-in id to the canonical paths of its source folders. Ids whose build.properties
	// had no "source." entries are never added.
	private HashMap<String, Collection<String>> sourceFoldersById =
			new HashMap<String, Collection<String>>();
	
	private HashSet<String> unpackedBundleId = new HashSet<String>();

	/* Methods */

	public FeatureData(BuildConfiguration bc)
	{
		this.buildConfig = bc;
	}

	
	/* API */

	/**
	 * @return Returns the buildTimeSiteFactory.
	 */
	public BuildTimeSiteFactory getBTSFactory()
	{
		// The field is set only at the end of a successful creation. After a CoreException or
		// IOException, which is rethrown wrapped as RuntimeException, the next call tries again.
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
	 * @return Returns the assemblyInformation.
	 */

	public AssemblyInformation getAssemblyInformation()
	{
		if (assemblyInformation == null)
		{
			assemblyInformation = new AssemblyInformation();
		}
		return assemblyInformation;
	}

	public AntScript getScript() throws IOException
	{
		// The first call creates or truncates assemble.xml. The stream is handed to the AntScript
		// and is not closed here.
		if (script == null)
		{
			scriptFile = new File(buildConfig.getSourceLocation(),
					"assemble.xml");

			FileOutputStream fileOutputStream = new FileOutputStream(scriptFile);
			script = new AntScript(fileOutputStream);
		}
		return script;
	}
	
	public File getScriptFile()
	{
		return scriptFile;
	}
	
	public TestData getTestData()
	{
		return testData;
	}
	
	public JavadocData getJavadocData()
	{
		return javadocData;
	}	

	public BuildTimeFeature getFeature()
	{
		return feature;
	}

	public VersionedIdentifier getVersionedIdentifier()
	{
		// Throws NullPointerException unless findFeature has already set feature.
		return feature.getVersionedIdentifier();
	}

	/**
	 * @return Returns the feature version
	 */
	public String getVersion()
	{
		return version;
	}

	public boolean hasAuxiliaryFeatures()
	{
		// Only CODE features report auxiliaries. Every other feature type reports none.
		if (buildConfig.getFeatureType().equals(FeatureType.CODE))
		{
			return buildConfig.hasAuxiliaries();
		}
		return false;
	}

	/**
	 * @return Returns the feature label set in label property in the feature.xml file.
	 */
	public String getLabel()
	{
		return label;
	}
	
	public Collection<String> getSourceFoldersById(String id)
	{
		// Returns null for an id with no recorded source folders, and also before the factory has
		// been built.
		return sourceFoldersById.get(id);
	}
	
	public void addUnpackedBundleId(String id)
	{
		unpackedBundleId.add(id);
	}
	
	public Set<String> getUnpackedBundleIds()
	{
		// Returns the live set, so changes made by the caller show up here.
		return unpackedBundleId;
	}
	
	public void findFeature(BuildTimeSite btSite) throws CoreException
	{
		// Replaces feature with the site's result. The cast requires the site to return a
		// BuildTimeFeature.
		feature = (BuildTimeFeature) btSite.findFeature
		(
			buildConfig.getFeatureName(), version, true
		);
	}
	
	
	/* Utilities */
	
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		return buffer.toString();
	}

	/* Implementation */

	private void createBuildSiteFactory() throws CoreException, IOException
	{
		List<String> tmpSitePath = new ArrayList<String>(1);
		// The first site path is features/<featureName>/feature.xml under the canonical source
		// location.
		tmpSitePath.add(0, new Path(buildConfig.getSourceLocation()
				.getCanonicalPath()).append("features").append(
				buildConfig.getFeatureName()).append("feature.xml").toOSString());

		// The extension location is added only when it exists as a directory.
		if (buildConfig.getExtensionLocation().exists() &&
				buildConfig.getExtensionLocation().isDirectory())
		{
			tmpSitePath.add(buildConfig.getExtensionLocation().getCanonicalPath());
		}

		{
			// This temporary factory is used only to read the feature's label and plug-in list.
			// The real factory is built further down.
			final BuildTimeSiteFactory tempBuildSiteFactory = new BuildTimeSiteFactory();
			tempBuildSiteFactory.setSitePaths(tmpSitePath.toArray(new String[tmpSitePath.size()]));
			final BuildTimeSite btSite = (BuildTimeSite) tempBuildSiteFactory.createSite();
	
			final IFeature feature = btSite.findFeature(buildConfig.getFeatureName(), version, true);
			this.label = feature.getLabel();	
			
			final List<String> newSitePaths = new ArrayList<String>(tmpSitePath.size()+feature.getPluginEntryCount());
		
			final IPath base = new Path(buildConfig.getSourceLocation().getCanonicalPath());
		
			// Every plug-in entry must have a folder plugins/<id>, named by id alone and not by
			// version. Otherwise creation fails with IllegalArgumentException.
			for( IPluginEntry plugin: feature.getPluginEntries() )
			{
				final String id = plugin.getVersionedIdentifier().getIdentifier();
				final String pluginFolder = base.append("plugins").append(id).toOSString();
				final File pluginFolderFile = new File(pluginFolder);
				if( !pluginFolderFile.isDirectory() )
				{
					throw new IllegalArgumentException("Found no folder named "+pluginFolder+
							" for included plug-in "+plugin.getVersionedIdentifier());
				}
				newSitePaths.add(pluginFolder);
				
				addSourcePaths(pluginFolderFile, id);
			}			

			// Plug-in folders come first, followed by the feature.xml path and the optional
			// extension path.
			newSitePaths.addAll(tmpSitePath);
			
			if( buildConfig.getLogLevel().equals(LogLevel.VERBOSE ) )
			{
				// Puts each path on its own line in verbose output by replacing the list's commas
				// with newlines.
				final String sitePathsStr = newSitePaths.toString().replace(',', '\n');
				System.out.println("Setting site paths: "+sitePathsStr);
			}
			
			// Assigned only after every plug-in folder has been checked, so a failure leaves the
			// field null.
			this.buildTimeSiteFactory = new BuildTimeSiteFactory();
			this.buildTimeSiteFactory.setSitePaths(newSitePaths.toArray(new String[newSitePaths.size()]));			
		}
	}	
	
	private void addSourcePaths(File pluginFolderFile, String id)
	{
		final Properties buildProps	= new Properties();
		
		final File buildPropsFile = new File(pluginFolderFile, "build.properties");
		String path= "";
		// A missing or unreadable build.properties aborts with a RuntimeException that names the
		// file.
		try
		{
			path = buildPropsFile.getCanonicalPath();
			final FileInputStream buildPropsStream = new FileInputStream(buildPropsFile);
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
			throw new RuntimeException("Trying to load "+path, e);
		}
					
		final Collection<String> folders;
		// Reuses an existing set, so repeated calls for the same id merge their folders.
		if( sourceFoldersById.containsKey(id) )
		{
			folders = sourceFoldersById.get(id);
		}
		else
		{
			folders = new HashSet<String>();
		}		
		
		for( Iterator keys=buildProps.keySet().iterator(); keys.hasNext(); )
		{
			final String key = (String) keys.next();
			if( key.startsWith("source.") )
			{
				try
				{
					// Every "source." key is split on commas, trimmed, and resolved canonically
					// against the plug-in folder. For example, "src/, gen" gives <plugin>/src and
					// <plugin>/gen.
					for( String srcFolder: buildProps.getProperty(key).split(",") )
					{
						folders.add(new File(pluginFolderFile, srcFolder.trim()).
							getCanonicalPath());
					}
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}					
			}
		}

		// Only a non-empty set is stored, which is why lookups for plug-ins without sources return
		// null.
		if( !folders.isEmpty() )
		{
			sourceFoldersById.put(id, folders);
		}
		else
		{
			if( buildConfig.getLogLevel().equals(LogLevel.VERBOSE) )
			{
				System.out.println("build.properties of "+id+" had no 'source.' entry");
			}
		}
	}
	
	// An inner class, so it reads the enclosing instance's buildConfig when it creates the script
	// files.
	public class TestData
	{
		private AntScript internalAnt;
		
		private AntScript publishedAnt;
		
	    /* Methods */
	    
	    TestData(){}
		
		/**
		 * @return Returns the internalAnt
		 */
		public AntScript getInternalTestsScript() 
		{
			return internalAnt;
		}

	    /**
		 * @return Returns the publishedAnt
		 */
		public AntScript getPublishedTestsScript() 
		{
			return publishedAnt;
		} 
	    
	    /**
	     * Creates the internal and published test scripts in the source location
	     * of the build configuration.
	     * @throws IOException If we cannot properly create the test scripts for this feature
	     */
	    public void setTestFeature() throws IOException
	    {
	 		// Creates or truncates internal-tests.xml and published-tests.xml in the source
	 		// location. Each stream is handed to its AntScript.
	 		File testFile = new File(buildConfig.getSourceLocation(),"internal-tests.xml");
			FileOutputStream fOStream = new FileOutputStream(testFile);
	        internalAnt = new AntScript(fOStream);
	        
	        testFile = new File(buildConfig.getSourceLocation(),"published-tests.xml");
			fOStream = new FileOutputStream(testFile);
	        publishedAnt = new AntScript(fOStream);	        
	    }
	    
		/**
		 * Replaces the script without closing the previous one.
		 */
		public void setInternalTestsScript(AntScript script)
		{
			internalAnt = script;
		}
		
		public void setPublishedTestsScript(AntScript script)
		{
			publishedAnt = script;
		}
	}
	
	// source and packages are lists, so they keep duplicates and insertion order. classpath is a
	// HashSet, so it drops duplicates and has no fixed order.
	public class JavadocData
	{
		private List<String> source = new ArrayList<String>();
		
		private List<String> packages = new ArrayList<String>();
		
		private Collection<String> classpath = new HashSet<String>();
		
		/**
		 * Stays false until activate is called. Nothing in this class reads the flag apart from
		 * isActive.
		 */
		private boolean active = false;
		
		/* Methods */

		JavadocData(){}

		public void activate()
		{
			this.active = true;			
		}
		
		public boolean isActive()
		{
			return active;
		}
		
		/**
		 * @return Returns the soruce list 
		 */
		public List<String> getSource()
		{
			return source;
		}
		
		/**
		 * @return Returns the packages list
		 */
		public List<String> getPackages()
		{
			return packages;
		}

		/**
		 * @return Returns the classpath
		 */
		public Collection<String> getClasspath()
		{
			return classpath;
		}

		/**
		 * @param sourceFolders source to add to this javadoc
		 */
		public void addToSource(Collection<String> sourceFolders)
		{
			source.addAll(sourceFolders);
		}
		
		/**
		 * @param classpath classpath to add to this javadoc
		 */
		public void addToClasspath(Collection<String> classpath)
		{
			this.classpath.addAll(classpath);
		}
		
		/**
		 * @param packageName package to add 
		 */
		public void addPackage(String packageName)
		{
			packages.add(packageName);	
		}		
	}
}
