/*
 * Implements the find command, which scans JAR files and reports each entry matching a simple
 * class name, a qualified class name, a package or an exact entry path. execute moves a dotted
 * class target into the qualified field and adds the inputs, or the current directory, to a
 * JarIterator. An anonymous JarProcessor then checks every entry against each target that is set.
 * Several targets may be set at once, and each match is logged on its own line, so one entry can
 * produce more than one line.
 */
package com.tibco.devtools.archivist.tools.command;

import com.tibco.devtools.common.Command;
import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.eventgen.JarProcessor;
import com.tibco.devtools.common.eventgen.ResourceEntry;
import com.tibco.devtools.common.iterator.JarIterator;

import java.io.File;
import java.util.List;

public class FindCommand extends Command {
    
    private static final String HELP = 
        "-------------------------------------------------------------------------\n" +
        "find\n" +
        "\n" +
        "    Find Java classes, packages, and entries.\n" +
        "\n" +
        "    Arguments:\n" +
        "\n" +
        "        -inputs <path1>...<pathN> = Search for these JAR files, or JAR files in these directories, recursively.\n" +
        "\n" +
        "        -class <class> = Search for all JARs that contain the named\n" +
        "            class. If the named class is not qualified by its package\n" +
        "            then the class will be found in any package.\n" +
        "\n" +
        "        -package <package> = Search for all JARs that have entries in\n" +
        "            the named package.\n" +
        "\n" +
        "        -entry <entry> = Search for all JARs that have the given entry,\n" +
        "            where the entry is a full path-like expression (e.g.\n" +
        "            com/tibco/images/image.gif).\n" +
        "\n" +
        "    Examples:\n" +
        "\n" +
        "        find -class BundleActivator -inputs /dev/foo/bar.jar /dev/biz\n" +
        "        find -class org.osgi.framework.BundleActivator\n" +
        "        find -package org.osgi.framework -inputs /dev/foo/bar.jar /dev/biz\n" +
        "        find -entry org/osgi/framework/BundleActivator.class\n" +
        "\n" +
        "    Notes:\n" +
        "\n" +
        "        If no -inputs argument is specified, then the current working directory will be searched recursively.\n";

    private String targetEntry;
    private String targetPackage;
    private String targetClass;
    /**
     * Not set by any setter; execute fills it from targetClass when that name contains a dot.
     */
    private String targetClassQualified;
    private List<File> inputs;
    
    public FindCommand(LogWrapper logger) {
        super(logger);
    }
    
    public void setEntry(String targetEntry) {
        this.targetEntry = targetEntry;
    }
    
    public void setPackage(String targetPackage) {
        this.targetPackage = targetPackage;
    }
    
    public void setClass(String targetClass) {
        this.targetClass = targetClass;
    }

    public void setInputs(List<File> inputs) {
        this.inputs = inputs;
    }
    
    @Override
    public void execute() {
        if (isHelping()) {
            getLogger().log(HELP);
        } else {
            // A name with a dot is taken as fully qualified and must equal package plus class;
            // otherwise it matches the simple name in any package, e.g. "BundleActivator" finds
            // org.osgi.framework.BundleActivator.
            if ((this.targetClass != null) && (this.targetClass.indexOf('.') != -1)) {
                this.targetClassQualified = this.targetClass;
                this.targetClass = null;
            }
            final JarIterator iterator = new JarIterator();
            if (this.inputs != null) {
                for (File f: this.inputs) {
                    // Inputs are checked one by one as they are added, so a missing input throws
                    // before any scanning starts.
                    if (! f.exists()) throw new Fault("file " + f.getAbsolutePath() + " does not exist");
                    iterator.addFileOrDirectory(f);
                }
            } else {
                // With no -inputs, the search starts from the current working directory.
                iterator.addFileOrDirectory(new File("."));
            }
            new JarProcessor(getLogger()) {
                protected void entryRecord(String fileName, ResourceEntry entry) {
                    String entryName = entry.getName();
                    // An entry at the JAR root has no slash, so packageName stays null, no
                    // package can match it, and its qualified class name is the bare name.
                    int slash = entryName.lastIndexOf('/');
                    String packageName = null;
                    String className = null;
                    String classNameQualified = null;
                    // E.g. "org/osgi/framework/BundleActivator.class" gives the package
                    // "org.osgi.framework".
                    if (slash != -1) packageName = entryName.substring(0, slash).replace('/', '.');
                    if (entryName.endsWith(".class")) {
                        // Removes the directory part and the six-character ".class" suffix, giving
                        // "BundleActivator" and, qualified, "org.osgi.framework.BundleActivator";
                        // a nested class keeps its "$" name, such as "Outer$Inner".
                        className = entryName.substring(slash + 1, entryName.length() - 6);
                        classNameQualified = (packageName == null) ? className : packageName + '.' + className;
                    }
                    if ((FindCommand.this.targetClass != null) && 
                        FindCommand.this.targetClass.equals(className)) {
                        getLogger().log("class " + classNameQualified + " in " + fileName);
                    }
                    if ((FindCommand.this.targetClassQualified != null) && 
                        FindCommand.this.targetClassQualified.equals(classNameQualified)) {
                        getLogger().log("class " + classNameQualified + " in " + fileName);
                    }
                    if ((FindCommand.this.targetEntry != null) && 
                        FindCommand.this.targetEntry.equals(entryName)) {
                        getLogger().log("entry " + entryName + " in " + fileName);
                    }
                    if ((FindCommand.this.targetPackage != null) && 
                        FindCommand.this.targetPackage.equals(packageName)) {
                        getLogger().log("package " + packageName + " in " + fileName);
                    }
                }
            }.process(iterator);
        }
    }
    
}
