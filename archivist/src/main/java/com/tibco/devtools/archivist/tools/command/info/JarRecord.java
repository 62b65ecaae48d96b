/*
 * Collects what a scan of a jar reports: manifest attributes grouped by section, entry names,
 * exported package names, and the dependencies each entry and each package pulls in. Callers fill
 * it through the add methods, then read it back through getters that return newly built, sorted
 * arrays of keys or set members, or the shared empty array when nothing is stored. addDependency
 * feeds three collections at once (the entry's set, the package's set and the jar-wide import
 * set), and removeDependency strips one dependency from all three.
 */
package com.tibco.devtools.archivist.tools.command.info;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.jar.JarFile;

/**
 * JarRecord records the manifest attributes, entries, exported packages and
 * dependencies of a jar file.
 */
public final class JarRecord {
    /**
     * Zero-length result shared by every getter; being empty, it cannot be altered by callers.
     */
    private static final String[] NO_STRINGS = new String[0];

    private JarFile jarFile;
    /**
     * Section name to that section's attributes; main attributes sit under "[main]".
     */
    private HashMap<String,HashMap<String,String>> manifest;
    /**
     * Entry name to its dependencies; a null value marks an entry added by addEntry that has no
     * dependency yet.
     */
    private HashMap<String,HashSet<String>> entries;
    /**
     * Same shape as entries, keyed by package name instead of entry name.
     */
    private HashMap<String,HashSet<String>> exports;
    /**
     * Union of every dependency passed to addDependency, kept even if the entry or package sets
     * change.
     */
    private HashSet<String> imports;
    public JarRecord(JarFile jarFile) {
        this.jarFile = jarFile;
        this.manifest = new HashMap<String,HashMap<String,String>>();
        this.entries = new HashMap<String,HashSet<String>>();
        this.exports = new HashMap<String,HashSet<String>>();
        this.imports = new HashSet<String>();
    }
    public JarFile getJarFile() {
        return jarFile;
    }
    public void addManifest(String entry,String key,String value) {
        // For example addManifest(null, "Manifest-Version", "1.0") stores the pair in "[main]";
        // adding the same key again overwrites the earlier value.
        if (entry == null) {
            entry = "[main]";
        }
        HashMap<String,String> section = this.manifest.get(entry);
        if (section == null) {
            this.manifest.put(entry,section = new HashMap<String,String>());
        }
        section.put(key,value);
    }
    public String[] getManifestSections() {
        final int size = this.manifest.size();
        if (size == 0) {
            return NO_STRINGS;
        }
        String[] sections = this.manifest.keySet().toArray(new String[size]);
        // Sorting is skipped for a single element, since it is already in order.
        if (size > 1) {
            Arrays.sort(sections);
        }
        return sections;
    }
    public String[] getManifestKeys(String section) {
        HashMap<String,String> map = this.manifest.get(section);
        if (map == null) {
            return NO_STRINGS;
        }
        final int size = map.size();
        if (size == 0) {
            return NO_STRINGS;
        }
        String[] keys = map.keySet().toArray(new String[size]);
        if (size > 1) {
            Arrays.sort(keys);
        }
        return keys;
    }
    public String getManifestValue(String section,String key) {
        HashMap<String,String> map = this.manifest.get(section);
        if (map == null) {
            return null;
        }
        return map.get(key);
    }
    public void addEntry(String entry) {
        // The containsKey check keeps a dependency set filled by addDependency from being replaced
        // with null when the entry is added again.
        if (!this.entries.containsKey(entry)) {
            this.entries.put(entry,null);
        }
    }
    public String[] getEntries() {
        final int size = this.entries.size();
        if (size == 0) {
            return NO_STRINGS;
        }
        String[] entries = this.entries.keySet().toArray(new String[size]);
        if (size > 1) {
            Arrays.sort(entries);
        }
        return entries;
    }
    /**
     * Same null-placeholder rule as addEntry, so hasExport is true even for packages with no
     * dependencies.
     */
    public void addExport(String exportPackageName) {
        if (!this.exports.containsKey(exportPackageName)) {
            this.exports.put(exportPackageName,null);
        }
    }
    public boolean hasExport(String exportPackageName) {
        return this.exports.containsKey(exportPackageName);
    }
    public void addDependency(String entryName,String packageName,String dependency) {
        HashSet<String> set;
        // The set is created lazily, which also replaces a null placeholder left by addEntry.
        if ((set = this.entries.get(entryName)) == null) { 
            this.entries.put(entryName,set = new HashSet<String>());
        }
        set.add(dependency);
        // Creating the package set also makes the package show up in getExports and hasExport.
        if ((set = this.exports.get(packageName)) == null) {
            this.exports.put(packageName,set = new HashSet<String>());
        }
        set.add(dependency);
        this.imports.add(dependency);
    }
    public boolean hasDependency(String dependency) {
        return this.imports.contains(dependency);
    }
    public void removeDependency(String dependency) {
        // The outer loop walks package keys; for each one, every entry set is scanned again before
        // that package's set is cleaned.
        Iterator<String> exports = this.exports.keySet().iterator();
        while (exports.hasNext()) {
            Iterator<String> entries = this.entries.keySet().iterator();
            while (entries.hasNext()) {
                String entryName = entries.next();
                HashSet<String> set = this.entries.get(entryName);
                if (set != null) {
                    set.remove(dependency);
                }
            }
            String packageName = exports.next();
            HashSet<String> set = this.exports.get(packageName);
            if (set != null) {
                set.remove(dependency);
            }
        }
        // Entries and packages stay as keys even if their sets become empty; the getters then
        // return the empty array for them.
        this.imports.remove(dependency);
    }
    public String[] getExports() {
        final int size = this.exports.size();
        if (size == 0) {
            return NO_STRINGS;
        }
        String[] exports = this.exports.keySet().toArray(new String[size]);
        if (size > 1) {
            Arrays.sort(exports);
        }
        return exports;
    }
    public String[] getEntryImports(String entry) {
        // A null set covers both an unknown entry and one added only through addEntry; both give
        // the empty array.
        HashSet<String> set = this.entries.get(entry);
        if (set == null) {
            return NO_STRINGS;
        }
        final int size = set.size();
        if (size == 0) {
            return NO_STRINGS;
        }
        String[] imports = set.toArray(new String[size]);
        if (size > 1) {
            Arrays.sort(imports);
        }
        return imports;
    }
    public String[] getPackageImports(String packageName) {
        // Mirrors getEntryImports, but reads the per-package sets filled by addDependency.
        HashSet<String> set = this.exports.get(packageName);
        if (set == null) {
            return NO_STRINGS;
        }
        final int size = set.size();
        if (size == 0) {
            return NO_STRINGS;
        }
        String[] imports = set.toArray(new String[size]);
        if (size > 1) {
            Arrays.sort(imports);
        }
        return imports;
    }
    /**
     * Sorted union of all dependencies, without telling which entry or package needed each.
     */
    public String[] getAllImports() {
        final int size = this.imports.size();
        if (size == 0) {
            return NO_STRINGS;
        }
        String[] imports = this.imports.toArray(new String[size]);
        if (size > 1) {
            Arrays.sort(imports);
        }
        return imports;
    }
}
