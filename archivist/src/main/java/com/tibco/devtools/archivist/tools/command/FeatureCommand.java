/*
 * Builds registries of feature release units, keyed by component ID, for commands that analyze
 * feature dependencies. Both loaders give the files and directories to a FeatureIterator and let
 * an anonymous FeatureProcessor handle its callbacks. loadReleaseUnitMap collects plain release
 * units and then copies the bundles of each included feature into the feature that includes it.
 * loadReleaseUnitInfoMap instead wraps each feature in a ReleaseUnitInfo that also records its
 * bin.includes entries and project resources. addReleaseUnitInfoMap copies the release units out
 * of an info map into a plain map, so units from both loaders can be looked up together.
 */
package com.tibco.devtools.archivist.tools.command;

import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.eventgen.BasicComponentInfo;
import com.tibco.devtools.common.eventgen.FeatureProcessor;
import com.tibco.devtools.common.eventgen.ReleaseUnit;
import com.tibco.devtools.common.iterator.FeatureIterator;
import com.tibco.neo.model.types.ComponentID;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Abstract, so only subclasses are created; they reuse the loaders and the merge helper below.
 */
public abstract class FeatureCommand extends BundleCommand {

    public FeatureCommand(LogWrapper logger) {
        super(logger);
    }
    
    /**
     * Per-feature record filled in step by step during a FeatureProcessor run; the release unit
     * stays null until featureFound sets it. As a non-static inner class it is created inside a
     * FeatureCommand instance, as the anonymous processor does.
     */
    protected class ReleaseUnitInfo implements Comparable<ReleaseUnitInfo> {
        private String name;
        private String path;
        private ReleaseUnit releaseUnit;
        private Set<String> includes;
        private Set<String> projectResources;

        public ReleaseUnitInfo(String path) {
            super();
            this.includes = new HashSet<String>();
            this.projectResources = new HashSet<String>();
            this.path = path;
            // The name is the last path segment, e.g. "/a/b/feature.xml" gives "feature.xml";
            // compareTo sorts on it first.
            this.name = new File(path).getName();
        }
        
        /**
         * Ordering uses the file name, then the full path, so two features with the same file name
         * at different paths are both kept in a TreeSet.
         */
        public int compareTo(ReleaseUnitInfo o) {
            return this.name.equals(o.name) ? this.path.compareTo(o.path) : this.name.compareTo(o.name);
        }
        
        public String getName() { return this.name; }
        public String getPath() { return this.path; }
        
        public void setReleaseUnit(ReleaseUnit releaseUnit) { this.releaseUnit = releaseUnit; }
        public ReleaseUnit getReleaseUnit() { return this.releaseUnit; }
        
        public void addInclude(String includeResource) { this.includes.add(includeResource); }
        /**
         * Returns the live set, so changes made by callers show up in this record.
         */
        public Set<String> getIncludes() { return this.includes; }
        
        /**
         * Merges rather than replaces, so repeated calls collect the resources of every call into
         * the same set.
         */
        public void setProjectResources(Set<String> projectResources) { this.projectResources.addAll(projectResources); }
        public Set<String> getProjectResources() { return this.projectResources; }
        
    }
    
    /**
     * Maps each component ID to every release unit found with it; the LinkedHashSet keeps the
     * order in which the iterator found them. Includes are resolved only after every file has been
     * read, so an included feature is found whichever file held it.
     */
    protected Map<ComponentID, Set<ReleaseUnit>> loadReleaseUnitMap(List<File> releaseUnits) {
        final FeatureIterator iter = new FeatureIterator();
        for (File file: releaseUnits) iter.addBundleOrDirectory(file);
        final Map<ComponentID, Set<ReleaseUnit>> releaseUnitMap = new HashMap<ComponentID, Set<ReleaseUnit>>(); 
        new FeatureProcessor(getLogger()) {
            protected void featureFound(String filePathName, ReleaseUnit ru) {
                Set<ReleaseUnit> s = releaseUnitMap.get(ru.getComponentID());
                if (s == null) {
                    s = new LinkedHashSet<ReleaseUnit>();
                    releaseUnitMap.put(ru.getComponentID(), s);
                }
                s.add(ru);
            }
        }.process(iter);
        // Must run after process, so that every feature is already in the map when its includes
        // are looked up.
        addIncludedRUs(releaseUnitMap);
        return releaseUnitMap;
    }

    /**
     * Unlike loadReleaseUnitMap, this uses a TreeMap in ComponentID order and does not merge
     * included features. The processor keeps state: the other callbacks write to the record that
     * featureStart created for the current feature.
     */
    protected Map<ComponentID, Set<ReleaseUnitInfo>> loadReleaseUnitInfoMap(List<File> releaseUnits) {
        final FeatureIterator iter = new FeatureIterator();
        for (File file: releaseUnits) iter.addBundleOrDirectory(file);
        final Map<ComponentID, Set<ReleaseUnitInfo>> releaseUnitInfoMap = new TreeMap<ComponentID, Set<ReleaseUnitInfo>>(); 
        new FeatureProcessor(getLogger()) {
            // Holds one feature between featureStart and featureEnd; each callback for that
            // feature depends on featureStart having set it first.
            private ReleaseUnitInfo currentReleaseUnitInfo;
            
            protected void featureStart(String featurePath) {
                this.currentReleaseUnitInfo = new ReleaseUnitInfo(featurePath);
                getLogger().log("Analyzing " + this.currentReleaseUnitInfo.getPath() + "...");
                // Paired with popIndent in featureEnd, so log lines about the feature's contents
                // are indented under its "Analyzing" line.
                getLogger().pushIndent();
            }
            
            protected void buildPropertiesFound(String projectPathName, Properties buildProps) {
                String includeStr = buildProps.getProperty("bin.includes");
                {
                    if (includeStr != null) {
                        // Splits on commas and the whitespace around them, e.g. "META-INF/,
                        // plugin.xml ,lib" gives "META-INF/", "plugin.xml" and "lib".
                        String[] includes = includeStr.split("\\s*,\\s*");
                        for (String include: includes) this.currentReleaseUnitInfo.addInclude(include);
                    }
                }
            }

            protected void projectResourcesFound(String projectPathName, Set<String> projectResources) {
                this.currentReleaseUnitInfo.setProjectResources(projectResources);
            }
            
            protected void featureFound(String filePathName, ReleaseUnit ru) {
                this.currentReleaseUnitInfo.setReleaseUnit(ru);
            }
            
            protected void featureEnd(String featurePath) {
                // A feature that produced no release unit is left out of the map, but its indent
                // is still popped below.
                if (this.currentReleaseUnitInfo.getReleaseUnit() != null) {
                    Set<ReleaseUnitInfo> s = releaseUnitInfoMap.get(this.currentReleaseUnitInfo.getReleaseUnit().getComponentID());
                    if (s == null) {
                        // TreeSet ordered by ReleaseUnitInfo.compareTo, so two records with the
                        // same name and path count as one.
                        s = new TreeSet<ReleaseUnitInfo>();
                        releaseUnitInfoMap.put(this.currentReleaseUnitInfo.getReleaseUnit().getComponentID(), s);
                    }
                    s.add(this.currentReleaseUnitInfo);
                }
                getLogger().popIndent();
            }
        }.process(iter);
        return releaseUnitInfoMap;
    }
    
    /**
     * Copies only the ReleaseUnit of each record into destination and creates a set for any ID not
     * there yet; existing sets are extended, and a unit equal to one already present is not added
     * again.
     */
    protected static void addReleaseUnitInfoMap(Map<ComponentID, Set<ReleaseUnit>> destination, Map<ComponentID, Set<ReleaseUnitInfo>> addSource) {
        for (Map.Entry<ComponentID, Set<ReleaseUnitInfo>> ent: addSource.entrySet()) {
            Set<ReleaseUnit> rus = destination.get(ent.getKey());
            if (rus == null) {
                rus = new LinkedHashSet<ReleaseUnit>();
                destination.put(ent.getKey(), rus);
            }
            // Records from loadReleaseUnitInfoMap always have a release unit here, because
            // featureEnd skips any record without one.
            for (ReleaseUnitInfo ru: ent.getValue()) rus.add(ru.getReleaseUnit());
        }
    }
    
    // Adds the bundles of each included feature (matched by exact version) to the including feature.
    private void addIncludedRUs(Map<ComponentID, Set<ReleaseUnit>> releaseUnitMap) {
        // For each include, finds the candidates with the included component ID and copies the
        // bundles of the first one whose version is exactly equal. Versions passed over are
        // collected for the warning: an include of X 1.0 against candidates 2.0 and 3.0 warns
        // "doesn't match available feature version(s) 2.0, 3.0".
        for (Set<ReleaseUnit> rus: releaseUnitMap.values()) {
            for (ReleaseUnit ru: rus) {
                for (BasicComponentInfo includeMember: ru.getIncludes()) {
                    Set<ReleaseUnit> includeCandidates = releaseUnitMap.get(includeMember.getComponentID());
                    if (includeCandidates == null) {
                        getLogger().log(LogWrapper.WARNING, ru.getComponentID() + " includes feature " + includeMember.getComponentID() + ", which cannot be found in the supplied list of files and/or directories being analyzed");
                    } else {
                        boolean foundMatch = false;
                        boolean first = true;
                        StringBuffer sb = new StringBuffer();
                        for (ReleaseUnit includeCandidate: includeCandidates) {
                            if (includeMember.getVersion().equals(includeCandidate.getVersion())) {
                                foundMatch = true;
                                // Adds straight into the collection that ru.getBundles() returns,
                                // so the including unit in the map gains the bundles.
                                for (BasicComponentInfo featureMem: includeCandidate.getBundles()) ru.getBundles().add(featureMem);
                                // The first exact match wins; the warning below is skipped once a
                                // match is found.
                                break;
                            } else {
                                if (first) first = false;
                                else sb.append(", ");
                                sb.append(includeCandidate.getVersion());
                            }
                        }
                        if (! foundMatch) {
                            getLogger().log(LogWrapper.WARNING, ru.getComponentID() + " includes feature " + includeMember.getComponentID() + ' ' + includeMember.getVersion() + ", which doesn't match available feature version(s) " + sb);
                        }
                    }
                }
            }
        }
    }

}
