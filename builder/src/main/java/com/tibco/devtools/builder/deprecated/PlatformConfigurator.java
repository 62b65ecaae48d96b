/*
 * Resolves the folders of Eclipse update sites needed to build against a feature manifest, and can
 * register those folders in the local install configuration. Callers set the site roots and the
 * manifest path, then call getFolderList, which parses the manifest and, for each included or
 * imported feature, picks a matching version folder under the roots, records its eclipse folder
 * and recurses into that feature's own feature.xml. The map folderByVersionedIdentifier is shared
 * by every step: it caches results, stops repeat work and cycles, and supplies the folders
 * returned. The static configureSite then adds a given folder list to the current install
 * configuration and saves it.
 */
package com.tibco.devtools.builder.deprecated;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.configuration.ILocalSite;
import org.eclipse.update.core.IIncludedFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.core.model.FeatureModel;
import org.eclipse.update.core.model.FeatureModelFactory;
import org.eclipse.update.core.model.ImportModel;
import org.eclipse.update.core.model.IncludedFeatureReferenceModel;
import org.osgi.framework.Version;
import org.xml.sax.SAXException;

public class PlatformConfigurator {
	/**
	 * Matching-rule names as read from a feature import, mapped to the numeric ids that the switch
	 * in matchVersionToFolderList tests.
	 */
	static final Map<String, Integer> RULE_NAME_TO_ID_MAP = new HashMap<String, Integer>();
	/**
	 * Reverse of the map above, used only to print rule names in messages.
	 */
	static final Map<Integer, String> RULE_ID_TO_NAME_MAP = new HashMap<Integer, String>();
	
	static {
		//See IImport.RULE_xyz for explanation.
		RULE_NAME_TO_ID_MAP.put("compatible", 3);
		RULE_NAME_TO_ID_MAP.put("perfect", 1);
		RULE_NAME_TO_ID_MAP.put("equivalent", 2);
		RULE_NAME_TO_ID_MAP.put("greaterOrEqual", 4);

		RULE_ID_TO_NAME_MAP.put(3, "compatible");
		RULE_ID_TO_NAME_MAP.put(1, "perfect");
		RULE_ID_TO_NAME_MAP.put(2, "equivalent");
		RULE_ID_TO_NAME_MAP.put(4, "greaterOrEqual");
	}

	/**
	 * Must be set before getFolderList, because the search loops iterate this array directly.
	 */
	public String[] sitesRootFolders;
	public String featureManifestFile;
	public List<String> folderList = new ArrayList<String>();
	/**
	 * Key is feature id plus version; value is the OS path of the eclipse folder that holds it,
	 * including neighbours found in the same features directory.
	 */
	public Map<VersionedIdentifier, String>  folderByVersionedIdentifier 
		= new HashMap<VersionedIdentifier, String>();
	
	public void setSitesRootFolder(String positionFolder){
		// Commas and whitespace both separate roots, so "a, b  c" gives {"a","b","c"}; a leading
		// separator, as in " a", gives an empty first root.
		sitesRootFolders = positionFolder.split("[,\\s]+");
	}

	public void setFeatureManifestLocation(String manifestLocation){
		featureManifestFile = manifestLocation;
		
	}
	
	/**
	 * Results accumulate in the shared fields, so the returned array holds every folder cached so
	 * far; several identifiers can map to one folder, so a path may appear more than once.
	 */
	public String[] getFolderList() throws FileNotFoundException, SAXException, CoreException, IOException{
		FeatureModelFactory factory = new FeatureModelFactory();
		InputStream is = new FileInputStream(this.featureManifestFile);
		FeatureModel fm;
		try {
			fm = factory.parseFeature(is);
		} finally {
			is.close();
		}
		addSitesForFeature(fm);
		folderList.addAll(folderByVersionedIdentifier.values());
		return folderList.toArray(new String[folderList.size()]);

	}

	private void addSitesForFeature(FeatureModel fm) throws FileNotFoundException, SAXException, CoreException, IOException{

        // Included features are resolved before imports, and each include is treated as mandatory
        // unless it is marked optional.
        for (IIncludedFeatureReference incld: fm.getFeatureIncluded()){
			if (incld instanceof IncludedFeatureReferenceModel){
				IncludedFeatureReferenceModel include = (IncludedFeatureReferenceModel) incld;				
				String featureId = include.getFeatureIdentifier();
				// Hardcode to perfect (1) because includes don't support specifying a matching rule.
				findNAddFeature(include.getFeatureVersion(), featureId, 1, include.isOptional());
			}
			else
				System.out.println("Couldn't do anything w an include instance of "+incld.getClass().toString());
        }

		for (ImportModel importModel: fm.getImportModels()){
			if (importModel.isFeatureImport()){
				String requiredVersion = importModel.getVersion();
				String id = importModel.getIdentifier();
				// Imports of org.eclipse.jdt are never resolved.
				if (!id.equals("org.eclipse.jdt")) {
					// An unknown rule name yields null from the map, and unboxing it into an int
					// throws NullPointerException.
					int matchingRule = RULE_NAME_TO_ID_MAP.get(importModel.getMatchingRuleName());
					findNAddFeature(requiredVersion, id, matchingRule, false);
				}
			}
		}
	}
	
	private void findNAddFeature(String requiredVersion, String id,int matchingRule, boolean isOptional) throws FileNotFoundException, SAXException, CoreException, IOException{
		Version foundVersion;
		// If the exact required version is already cached, it is taken without searching, even
		// when a looser rule could match a higher folder.
		if (folderByVersionedIdentifier.containsKey(new VersionedIdentifier(id, requiredVersion))){
			foundVersion = new Version(requiredVersion);
		}
		else { 
			foundVersion = findMatchingVersion(id,requiredVersion, matchingRule,isOptional);
		}
		 // Null comes back only for optional features, because findMatchingVersion throws for
		 // mandatory ones.
		 if (foundVersion==null) {	
			 assert isOptional;
			 return;
		 }
		 // Used as the version folder name below root/id when the sites are searched.
		 String versionString = BuilderUtils.getMajorsOnly(foundVersion);
			//  Add the folder for this feature to our folder array.
			VersionedIdentifier versionedIdentifier = new VersionedIdentifier(id, foundVersion.toString());
			// Only uncached features are parsed; a feature cached earlier as a neighbour counts as
			// resolved and its feature.xml is never read here.
			if (!folderByVersionedIdentifier.containsKey(versionedIdentifier)){
				Tuple t = searchSitesFolder(foundVersion, id, versionString, versionedIdentifier);
				// And now see if this folder has feature.xml, which means we have more feats to add
				File featureXml = t.m_featuresPath.append(t.m_featureDirectorLocations[0]).append("feature.xml").toFile();
				InputStream is = new FileInputStream(featureXml);
				FeatureModelFactory factory = new FeatureModelFactory();
				FeatureModel fm;
				try {
					fm = factory.parseFeature(is);
				} finally {
					is.close();
				}
				// Recursion ends on cycles because searchSitesFolder already put this identifier
				// into the map before this call.
				addSitesForFeature(fm);
			}	
	}
	
	private Tuple searchSitesFolder(
			Version foundVersion,
			final String id, String versionString, final VersionedIdentifier versionedIdentifier) {
		Tuple foundTuple = null;
		 for (String oneSiteRootFolder: this.sitesRootFolders) {
			// Layout searched is root/id/version/[L or qualifier]/eclipse/features/id_version.
			IPath path = new Path(oneSiteRootFolder).append(id).append(versionString);
			if (!path.append("eclipse").toFile().exists()){
				IPath lPath = path.append("L");
				if (lPath.toFile().exists())
					path = lPath;
				else {
					// Otherwise use the greatest qualifier folder, if there is one.
					final String[] qualFolder = {""};
					// The listing result is ignored; the filter is run only to track the greatest
					// subfolder name. The comparison is by string, so "9" beats "10".
					path.toFile().listFiles(new FileFilter(){
						@Override
						public boolean accept(File pathname) {
							if (pathname.isDirectory()){
								if (pathname.getName().compareTo(qualFolder[0])>0)
									qualFolder[0] = pathname.getName();
								return true;
							}
							return false;	
						}
					});

					
					if (qualFolder[0].length()>0){
						path = path.append(qualFolder[0]);
					}
				}
			}
			path = path.append("eclipse");
			 IPath featuresPath = path.append("features");
			File featuresDirectory = featuresPath.toFile();
			 // File.list returns null when the features directory does not exist, which is the
			 // "not in this site" case below.
			 String[] featureDirectorLocations = featuresDirectory.list(new FilenameFilter(){
				public boolean accept (File dir, String name){
					return name.startsWith(id+"_");
				}
			 });
			
			 if (featureDirectorLocations == null){
				 // no features in this site, but maybe there're in another one.  Continue looking.
			 } else if (featureDirectorLocations.length !=1) // We found the folder but not exactly one feature directory.  This is broken. 
				 throw new MissingExtensionLocation("The features directory " + featuresPath.toOSString()
						+ " does not contain one feature directory for feature " + id + " found " + ((featureDirectorLocations == null) ? "none" : featureDirectorLocations.length));
			 else { // found exactly one feature directory; the first site found wins

				 // Later roots are still checked, so a later root with zero or several matching
				 // directories still throws.
				 if (foundTuple == null){
					 foundTuple = new Tuple(featureDirectorLocations, featuresPath, versionedIdentifier);
					 folderByVersionedIdentifier.put(versionedIdentifier, path.toOSString());
				 }
			 } 
		 }
		 
		 // make sure we got it and throw a nice exception if not
		 if (foundTuple == null){
			 throw new MissingExtensionLocation("The features directories " + Arrays.toString(this.sitesRootFolders)
						+ " did not contain any feature directory for feature " + id);
		 }
		 // Same eclipse folder path as the one stored for the found feature.
		 String featuresPath = foundTuple.m_featuresPath.removeLastSegments(1).toOSString(); //removes last segement "features" and gets strings
		 // cache the folder for every feature found next to ours.
		final Pattern pattern = Pattern.compile("(.*)_([0-9]+\\.[0-9]+\\.[0-9]+.*)");  // for fullname that is id and version that is maj min sub and qualifier if exists
		// Again the listing is ignored; the filter records every sibling feature so later lookups
		// hit the cache.
		foundTuple.m_featuresPath.toFile().list(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				// Accept, and also record the folder for each feature.
				Matcher matcher = pattern.matcher(name);
				if (matcher.find() && new File(new File(dir, name), "feature.xml").exists()){  // only folders that hold a feature.xml
					assert matcher.groupCount()==2;
					VersionedIdentifier vid = new VersionedIdentifier(matcher.group(1), matcher.group(2));
					// An existing entry is always kept; a different folder only produces a
					// warning.
					if (folderByVersionedIdentifier.containsKey(vid)){
						if (!featuresPath.equals(folderByVersionedIdentifier.get(vid)))
							System.out.println("INTERNAL warning: had already '"+folderByVersionedIdentifier.get(vid)+"' instead of '"+featuresPath+"' for "+versionedIdentifier);
					}
					else {
						folderByVersionedIdentifier.put(vid, featuresPath);
					}
					return true;
				}
				else
					return false;
			}
		});
		return foundTuple;
	}
	
	/**
	 * Carries the matching directory names and the features path from searchSitesFolder back to
	 * findNAddFeature.
	 */
	static class Tuple { 
		final String[] m_featureDirectorLocations;
		final IPath m_featuresPath;
		final VersionedIdentifier m_versionedIdentifier;
		public Tuple(String[] featureDirectorLocations, IPath featuresPath, VersionedIdentifier vid){
			this.m_featureDirectorLocations = featureDirectorLocations;
			this.m_featuresPath = featuresPath;
			this.m_versionedIdentifier = vid;
		}
	}

	private Version findMatchingVersion(final String id,String version,
			int matchingRule, boolean isOptional) {
		Version foundMaxVersion = null;
		String foundSitesRoot = null;
		for (String oneSiteRootFolder: this.sitesRootFolders){
			IPath featurePath = new Path(oneSiteRootFolder).append(id);
			 // Only plain major.minor.service folders count here; qualifiers are checked one level
			 // down.
			 String[] featureVersionDirectories = featurePath.toFile().list(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String name) {
					// Only version folders of the form major.minor.service
					return name.matches("\\d+\\.\\d+\\.\\d+");
				}
			 });
			 if (featureVersionDirectories != null) {
					// The first pass matches the required version without its qualifier against
					// the plain version folders.
					Version maxVersion = matchVersionToFolderList(BuilderUtils.getMajorsOnly(version), matchingRule,featureVersionDirectories);
					if (maxVersion != null){
						// Look for qualifier folders below the version folder.
						final String stringMaxVersion = BuilderUtils.getMajorsOnly(maxVersion);
						File[] qualifierFiles = featurePath.append(stringMaxVersion).toFile()
								.listFiles(new FileFilter() {
											@Override
											public boolean accept(File pathname){
												// Qualifier folders are subdirectories with no dot
												// in the name other than eclipse, such as L, which
												// becomes 1.2.3.L below.
												if (pathname.isDirectory()	&& pathname.getName().indexOf('.') < 0	&& !"eclipse".equals(pathname.getName()))
													return true;
												else 
													return false;
											}
								});
						if (qualifierFiles != null && qualifierFiles.length>0){
							String[] qualifierFolders = new String[qualifierFiles.length];
							for (int qualifierIndex = 0; qualifierIndex < qualifierFiles.length; qualifierIndex++){
								qualifierFolders[qualifierIndex] = stringMaxVersion.concat(".").concat(qualifierFiles[qualifierIndex].getName());
							}
							// The second pass matches the full required version, qualifier
							// included, against the qualified names.
							Version qualVersion = matchVersionToFolderList(version, matchingRule, qualifierFolders);
							if (qualVersion == null){
								// Keep the version found without qualifier.
								System.out.print( "CAUTION: Found "+maxVersion+ " for "+version+" ");
								System.out.println("matching "+RULE_ID_TO_NAME_MAP.get(matchingRule) +" but none of the possible qualifier folders "+Arrays.toString(qualifierFolders)+" gave a match.  Continuing with "+maxVersion);
							}
							else 
								maxVersion = qualVersion;
						}
					}
					if (maxVersion != null){
						if (foundMaxVersion == null){
							foundMaxVersion = maxVersion;
							foundSitesRoot = oneSiteRootFolder;
						}
						else { // version found in two roots: warn and keep the greater one
							System.out.print("WARNING: Found "+id+" in two different roots: "
									+foundSitesRoot+" as "+foundMaxVersion+" and "
									+oneSiteRootFolder+" as "+maxVersion);
							// Ties keep the root seen first; only a strictly greater version
							// replaces it.
							int compareTo = foundMaxVersion.compareTo(maxVersion);
							if (compareTo < 0){ //max is greater
								foundMaxVersion = maxVersion;
								foundSitesRoot = oneSiteRootFolder;
							}
							System.out.println("; "+foundMaxVersion+" at "+foundSitesRoot+" won as greater.");
						}
					}
			 }
		}
		if (foundMaxVersion==null){
			String errMsg = "Couldn't find a matching version for " + 
					"id=" + id + " " +
					"version=" + version + " " +
					"matchindRule="+RULE_ID_TO_NAME_MAP.get(matchingRule)+ " in " +
					java.util.Arrays.toString(this.sitesRootFolders);
			// Optional features only log the failure and return null; mandatory ones throw.
			if (!isOptional)
				throw new MissingExtensionLocation(errMsg);
			else
				System.out.println(errMsg);
		}
		return foundMaxVersion;
	}

	/**
	 * Returns the greatest folder version that satisfies the rule, or null if none does or the
	 * rule id is unknown.
	 */
	private Version matchVersionToFolderList(String version,
			int matchingRule, String[] featureVersionDirectories) {
		
		PluginVersionIdentifier referencePluginVersionIdentifier = new PluginVersionIdentifier(version);
		Version maxVersion = null;
		for (int i = 0; i < featureVersionDirectories.length; i++){
			PluginVersionIdentifier potentialVersionIdentier = new PluginVersionIdentifier(featureVersionDirectories[i]);
			boolean isHit;
			switch (matchingRule){
				// For required 1.2.0 with folders 1.2.5, 1.3.0 and 2.0.0: compatible picks 1.3.0,
				// equivalent picks 1.2.5, greaterOrEqual picks 2.0.0, and perfect matches none.
				case 3: // compatible
					isHit = potentialVersionIdentier.isCompatibleWith(referencePluginVersionIdentifier);
					break;
				case 2: // equivalent
					isHit = potentialVersionIdentier.isEquivalentTo(referencePluginVersionIdentifier);
					break;
				case 4: // greaterOrEqual
					isHit = potentialVersionIdentier.isGreaterOrEqualTo(referencePluginVersionIdentifier);
					break;
				case 1: // perfect
					isHit = potentialVersionIdentier.isPerfect(referencePluginVersionIdentifier);
					break;
				default:
					isHit = false;
					break;
			}
			if (isHit){  // This potential one will do but try for the max.
				// Converted to an OSGi Version so candidates are compared with Version.compareTo.
				Version potentialVersion = new Version(potentialVersionIdentier.getMajorComponent(),potentialVersionIdentier.getMinorComponent(),potentialVersionIdentier.getServiceComponent(),potentialVersionIdentier.getQualifierComponent());
				if (maxVersion ==null || maxVersion.compareTo(potentialVersion) < 0 )
					maxVersion = potentialVersion;
			}
		}
		return maxVersion;
	}

	public static boolean configureSite(String[] folderList) throws FileNotFoundException, SAXException, CoreException {
		ILocalSite localSite = SiteManager.getLocalSite();
		IInstallConfiguration config = localSite.getCurrentConfiguration();
		
		for (int i = 0; i < folderList.length; i++){
			File siteFile = new File(folderList[i]);
			// Every folder must be an existing directory; the first bad one aborts before anything
			// is saved.
			if (!siteFile.exists() || !siteFile.isDirectory()){
				throw new MissingExtensionLocation("Missing or invalid site: "+siteFile.getAbsolutePath());
			}
				
			IConfiguredSite site = config.createConfiguredSite(siteFile);
			config.addConfiguredSite(site);
		}
		// Nothing is written to the local site until this save, after all folders have been added.
		return localSite.save();
		
	}
}
