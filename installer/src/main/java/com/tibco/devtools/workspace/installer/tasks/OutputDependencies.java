package com.tibco.devtools.workspace.installer.tasks;

import com.tibco.devtools.workspace.installer.standalone.EclipseUpdateSiteInfo;
import com.tibco.devtools.workspace.installer.standalone.FeatureDescriptor;
import com.tibco.devtools.workspace.installer.standalone.ProgressReport;
import com.tibco.devtools.workspace.installer.standalone.ProgressReportToConsole;
import com.tibco.devtools.workspace.installer.standalone.SiteInformation;
import com.tibco.devtools.workspace.installer.standalone.VersionConstraint;
import com.tibco.devtools.workspace.installer.standalone.VersionedTarget;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task that loads every feature offered by the update sites, computes for each one the
 * transitive set of features it depends upon and the inverse set of features that use it, and
 * prints both per feature in sorted order.
 */
public class OutputDependencies extends Task
{
   /**
    * Set a local on-disk Eclipse update site to cache when doing dependency resolution.
    * @param localSiteCache - must be a directory that is possibly writable, and not the same as any of the extension trees
    */
   public void setLocalsitecache(File localSiteCache)
   {
      m_localSiteCache = AnyItem.checkNullVariable(localSiteCache);
   }

   /**
    * Add multiple update site URL's
    * @return - list to which you can add
    */
   public UrlList createUpdateSites()
   {
      // Each call replaces the previous list, so only the last nested updatesites element is used.
      m_updateSiteList = new UrlList(this.getProject());
      return m_updateSiteList;
   }
   
   /**
    * Requires a nested updatesites element, since m_updateSiteList is read directly here.
    */
   public void execute() throws BuildException
   {
      validate();
      
      // now setup a console-based progress reporter...
      ProgressReport reporter = new ProgressReportToConsole();
      
      // create the normalized list of update sites (list and space-delimited)
      List<URL> urls = m_updateSiteList.normalizeAnyItems();
      URL[] urlArray = new URL[urls.size()];
      urlArray = urls.toArray(urlArray);
      // m_siteInfo must be set before the dependency walk, which reads feature models through it.
      m_siteInfo = new EclipseUpdateSiteInfo(m_localSiteCache, urlArray);

      // now get all features available in the remote server(s)...
      Map<String,List<VersionedTarget>> available = m_siteInfo.getAvailableFeatures(reporter);
      
      // traverse the feature depends_on
      Map<String,Set<String>> dependsUpon = new HashMap<String,Set<String>>();
      // Only these names are reported as headings; constraint targets missing from the sites still
      // get an empty entry in dependsUpon and appear only as listed items.
      Set<String> allFeatureNames = available.keySet();
      for (String featureName : allFeatureNames)
      {
         // Calls are memoized in dependsUpon, so names already reached through an earlier feature
         // return at once.
         computesDependsUpon(dependsUpon,featureName,available);
      }
      
      // now invert the map into who uses it...
      Map<String,Set<String>> usedBy = invertMap(dependsUpon);
      
      // now put the results out to console...
      reportResults(reporter,allFeatureNames,dependsUpon,usedBy);
   }

   /**
    * Inverts the dependsUpon map to a usedBy map
    * @param dependsUpon - input
    * @return - inverted output 
    */
   private Map<String, Set<String>> invertMap(Map<String, Set<String>> dependsUpon)
   {
      // Example: A depends upon {B, C} gives B used by {A} and C used by {A}. Because dependsUpon
      // is transitive, usedBy is too; features nothing depends upon get no key.
      Map<String,Set<String>> usedBy = new HashMap<String,Set<String>>();
      
      for (Map.Entry<String, Set<String>> dependsEntry : dependsUpon.entrySet())
      {
         String usesName = dependsEntry.getKey();
         Set<String> usesList = dependsEntry.getValue();
         
         for (String usedByName : usesList)
         {
            Set<String> usedBySet = usedBy.get(usedByName);
            if (usedBySet == null)
            {
               usedBySet = new HashSet<String>();
               usedBy.put(usedByName,usedBySet);
            }
            usedBySet.add(usesName);
         }
      }
      
      return usedBy;
   }

   /**
    * Reports the results of the final compute
    * @param reporter
    * @param allFeatureNames
    * @param dependsUpon
    * @param usedBy
    */
   private void reportResults(ProgressReport reporter,
                              Set<String> allFeatureNames,
                              Map<String, Set<String>> dependsUpon,
                              Map<String, Set<String>> usedBy)
   {
      // first put it in sorted order...
      List<String> sortedFeatureNames = toSortedList(allFeatureNames);
      
      for (String featureName : sortedFeatureNames)
      {
         Set<String> dependsSet = dependsUpon.get(featureName);
         // A missing entry and an empty set both mean nothing to print for this heading.
         if ((dependsSet != null) && (dependsSet.size() > 0))
         {
            ProgressReport childReporter = reporter.createChild("Feature " + featureName + " depends upon:");
            List<String> sortedDependsList = toSortedList(dependsSet);
            for (String dependItem : sortedDependsList)
            {
               childReporter.message(dependItem);
            }
         }
         
         Set<String> usedBySet = usedBy.get(featureName);
         if ((usedBySet != null) && (usedBySet.size() > 0))
         {
            ProgressReport childReporter = reporter.createChild("Feature " + featureName + " used by:");
            List<String> sortedUsedByList = toSortedList(usedBySet);
            for (String usedItem : sortedUsedByList)
            {
               childReporter.message(usedItem);
            }
         }
      }
      
   }

   /**
    * Generates a unique, sorted list of strings
    * @param allFeatureNames - input
    * @return - sorted output
    */
   private List<String> toSortedList(Set<String> allFeatureNames)
   {
      List<String> sortedFeatureNames = new ArrayList<String>();
      sortedFeatureNames.addAll(allFeatureNames);
      // Natural String order, which is case-sensitive: "Zeta" sorts before "alpha". The input is a
      // Set, so entries are already unique.
      Collections.sort(sortedFeatureNames);
      return sortedFeatureNames;
   }
   
   /**
    * Recursively compute the depends upon feature names
    * @param dependsUpon - output mapping of features onto depends on features
    * @param featureName - name of feature
    * @param available - input list of available features by name and versioned target
    * @return - the set from dependsUpon map -- could be empty
    */
   private Set<String> computesDependsUpon(Map<String,Set<String>> dependsUpon,
                                           String featureName,
                                           Map<String,List<VersionedTarget>> available)
   {
      // see if we have already computed this...
      Set<String> result = dependsUpon.get(featureName);
      if (result == null)
      {
         result = new HashSet<String>();
         // With a cycle A -> B -> A, the inner call for A returns this set while it is still being
         // filled, so B gets {A, B} and A then gets {B, A}; members of a cycle list themselves.
         dependsUpon.put(featureName,result);  // do first so no infinite loop occurs
         
         // list of versions of feature
         List<VersionedTarget> targetsList = available.get(featureName);
         
         // The empty set stays in the map, so this name is never looked up again.
         if ((targetsList == null) || (targetsList.size() == 0))
         {
            // looks like we don't have any features available in the update sites....
            // just return an empty set...
         }
         else
         {
            // get the biggest version -- we will ignore the others...
            VersionedTarget biggest = getLatestVersion(targetsList);
            
            FeatureDescriptor descriptor = m_siteInfo.getFeatureModel(biggest);
            
            List<VersionConstraint> constraints = descriptor.getFeatureConstraints();
            for (VersionConstraint constraint : constraints)
            {
               // Only the target name is kept; the version range of the constraint plays no part
               // in the result.
               String targetName = constraint.getTargetName();
               result.add(targetName);
               
               Set<String> itsFeatures = computesDependsUpon(dependsUpon,targetName,available);
               // Merging the child's set makes the result transitive: A -> B -> C gives A {B, C}.
               result.addAll(itsFeatures);
            }
         }
      }
      
      return result;
   }
   
   /**
    * Return the latest version based on the version string
    * @param targetsList - input
    * @return biggest version string
    */
   private VersionedTarget getLatestVersion(List<VersionedTarget> targetsList)
   {
      // iterate over elements, and find the biggest one... (start with the first element)
      VersionedTarget  biggest = targetsList.get(0);
      for (VersionedTarget target : targetsList)
      {
         // Strictly greater, so on equal versions the earlier list element wins. The caller
         // guarantees a non-empty list, so get(0) is reached only with at least one element.
         if (target.getVersion().compareTo(biggest.getVersion()) > 0)
         {
            // swap it in as the biggest
            biggest = target;
         }
      }
      return biggest;
   }
   
   /**
    * Validate the on and off conditions of this task
    */
   private void validate()
   {
     
   }

   /**
    * Null until createUpdateSites is called.
    */
   private UrlList m_updateSiteList = null;

   private File m_localSiteCache;  // local cache for the update site files

   private SiteInformation m_siteInfo;
}
