/*
 * Scans JAR files and prints, for each one, its manifest, its entries, the packages it exports and
 * the packages it imports. Each input file or directory (or the current directory when no inputs
 * are set) goes into a JarIterator. A JarProcessor subclass then receives callbacks for each JAR:
 * jarStart creates a JarRecord keyed by file name, and the later manifestRecord and entryRecord
 * calls for that name look that record up. After processing, each JAR drops imports that start
 * with "java." or that it exports itself. Each JAR is then written in sorted name order as nested
 * brace blocks, using the logger's indent stack.
 */
package com.tibco.devtools.archivist.tools.command;

import com.tibco.devtools.archivist.classfile.ClassFile;
import com.tibco.devtools.archivist.classfile.ClassFileFactory;
import com.tibco.devtools.archivist.tools.command.info.JarRecord;
import com.tibco.devtools.common.Command;
import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.eventgen.JarProcessor;
import com.tibco.devtools.common.eventgen.ResourceEntry;
import com.tibco.devtools.common.iterator.JarIterator;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class InfoCommand extends Command {
    private static final String HELP=
            "-------------------------------------------------------------------------\n" +
            "info\n" +
            "\n" +
            "    Dump complete information on one or more JARs.\n" +
            "\n" +
            "    Arguments:\n" +
            "\n" +
            "        -inputs <path1>...<pathN> = Search for these JAR files, or for JAR in these directories, recursively.\n" +
            "\n" +
            "    Examples:\n" +
            "\n" +
            "        info -inputs /foo/bar.jar /dev/foodir\n" +
            "\n" +
            "    Notes:\n" +
            "\n" +
            "        If no -inputs argument is specified, then the current working directory will be searched recursively.\n"
        ;

    public InfoCommand(
            LogWrapper logger
            ) {
        super(logger);
    }

    public void setInputs(
            List<File> inputs
            ) {
        this.inputs=inputs;
    }

    /**
     * Keyed by the fileName string passed to jarStart; it is filled during process and read by
     * both loops that follow.
     */
    private HashMap<String,JarRecord>jars=new HashMap<String,JarRecord>();
    private List<File>inputs;

    @Override
    public void execute() {
        if(isHelping()) {
            getLogger().log(HELP);
            return;
        }

        // Each input is added as given; the iterator supplies the JARs that the processor visits
        // below.
        JarIterator iterator=new JarIterator();
        if(inputs!=null)
            for(File f:inputs) {
                // A single missing input aborts the command with a Fault before any JAR is read.
                if(!f.exists())
                    throw new Fault("file "+f.getAbsolutePath()+" does not exist");
                iterator.addFileOrDirectory(f);
            }
        else iterator.addFileOrDirectory(new File("."));
        // process drives the callbacks below; each manifestRecord or entryRecord relies on
        // jarStart having already stored a record for the same fileName.
        new JarProcessor(getLogger()) {
            @Override
            protected void jarStart(
                    String fileName,
                    JarFile jarFile
                    ) {
                getLogger().log(LogWrapper.INFO,"searching "+fileName);
                jars.put(fileName,new JarRecord(jarFile));
            }
            @Override
            protected void manifestRecord(
                    String fileName,
                    Manifest manifest,
                    String section,
                    String key,
                    String value
                    ) {
                JarRecord jarRecord=jars.get(fileName);
                jarRecord.addManifest(section,key,value);
            }
            @Override
            protected void entryRecord(
                    String fileName,
                    ResourceEntry entry
                    ) {
                final JarRecord jarRecord=jars.get(fileName);
                String entryName=entry.getName();
                // Every entry name is recorded, including directories and META-INF entries, before
                // the filters below apply.
                jarRecord.addEntry(entryName);
                if(entry.isDirectory())
                    return;
                // The check is case-insensitive, so "META-INF/MANIFEST.MF" adds neither an export
                // nor any dependencies.
                if(entryName.toLowerCase().startsWith("meta-inf"))
                    return;
                // The package is the path up to the last slash, with slashes turned into dots. For
                // example, "com/foo/Bar.class" gives "com.foo", while a root entry "Bar.class"
                // gives "" and is then shown as "-".
                int index=entryName.lastIndexOf('/');
                String packageName;
                if(index==-1)
                    packageName="";
                else packageName=entryName.substring(0,index);
                packageName=packageName.replace('/','.');
                if(packageName.length()==0)
                    packageName="-";
                // Any non-directory resource outside META-INF exports its package, not only class
                // files.
                jarRecord.addExport(packageName);
                if(!entryName.toLowerCase().endsWith(".class"))
                    return;
                try {
                    // Any Throwable from parsing or reading references is logged, and only this
                    // entry is skipped, so the scan of the JAR goes on.
                    ClassFile javaClass=ClassFileFactory.INSTANCE.getClassFile(entry);
                    Collection<String>collection=javaClass.getClassRefs();
                    String[]refs=collection.toArray(new String[collection.size()]);
                    for(String ref:refs) {
                        // Each '[' is removed, and when no further '[' follows, one more character
                        // (the element type letter) is removed too. For example, "[[Lcom.foo.Bar;"
                        // becomes "Lcom.foo.Bar;" and then "com.foo.Bar;", and the cut at the last
                        // dot then leaves "com.foo".
                        while(ref.startsWith("[")) {
                            ref=ref.substring(1);
                            if(!ref.startsWith("["))
                                ref=ref.substring(1);
                        }
                        // Everything before the last dot is kept, turning a class name into its
                        // package; a name with no dot is kept whole.
                        index=ref.lastIndexOf('.');
                        if(index!=-1)
                            ref=ref.substring(0,index);
                        // A primitive array such as "[I" shrinks to "" and is ignored.
                        if(ref.length()==0)
                            continue;
                        // The dependency is recorded against both the entry and its package, which
                        // is what the per-entry and per-package import lists print.
                        jarRecord.addDependency(entryName,packageName,ref);
                    }
                } catch(Throwable cause) {
                    getLogger().log(LogWrapper.ERROR,"error reading entry "+entryName+" in "+fileName+": "+cause);
                }
            }
        }.process(iterator);

        // The names are copied to an array and sorted, so both passes visit the JARs in the same
        // name order.
        String[]jarFiles=jars.keySet().toArray(new String[jars.size()]);
        sortJarFiles(jarFiles);
        for(String jarFile:jarFiles) {
            JarRecord jarRecord=jars.get(jarFile);
            // Imports of core "java." packages, or of packages this same JAR exports, are handed
            // to removeDependency before anything is printed.
            for(String dependency:jarRecord.getAllImports()) {
                if(dependency.startsWith("java."))
                    jarRecord.removeDependency(dependency);
                else if(jarRecord.hasExport(dependency))
                    jarRecord.removeDependency(dependency);
            }
        }

        for(String jarFile:jarFiles) {
            JarRecord jarRecord=jars.get(jarFile);

            // The pushIndent and popIndent calls are paired, so each block closes at the indent it
            // opened with.
            getLogger().add("jar path=\""+jarFile+"\" {");
            getLogger().pushIndent();
            getLogger().add("manifest {");
            getLogger().pushIndent();
            for(String section:jarRecord.getManifestSections()) {
                // JarRecord stores the manifest's main section as "[main]".
                if(section.equals("[main]"))
                    getLogger().add("main section {");
                else getLogger().add("section \""+section+"\" {");
                getLogger().pushIndent();
                for(String key:jarRecord.getManifestKeys(section))
                    getLogger().add("\""+key+"\" = \""+jarRecord.getManifestValue(section,key)+"\"");
                getLogger().popIndent();
                getLogger().add("}");
            }
            getLogger().popIndent();
            getLogger().add("}");

            getLogger().add("entries {");
            getLogger().pushIndent();
            for(String entry:jarRecord.getEntries()) {
                getLogger().add("entry \""+entry+"\"");
                // An entry's imports are nested under it only when it has any; the exports section
                // below does the same per package.
                String[]dependencies=jarRecord.getEntryImports(entry);
                if(dependencies.length>0) {
                    getLogger().pushIndent();
                    for(String dependency:dependencies)
                        getLogger().add("imports "+dependency);
                    getLogger().popIndent();
                }
            }
            getLogger().popIndent();
            getLogger().add("}");

            getLogger().add("exports {");
            getLogger().pushIndent();
            for(String export:jarRecord.getExports()) {
                getLogger().add("package "+export);
                String[]dependencies=jarRecord.getPackageImports(export);
                if(dependencies.length>0) {
                    getLogger().pushIndent();
                    for(String dependency:dependencies)
                        getLogger().add("imports "+dependency);
                    getLogger().popIndent();
                }
            }
            getLogger().popIndent();
            getLogger().add("}");

            getLogger().add("imports {");
            getLogger().pushIndent();
            for(String dependency:jarRecord.getAllImports())
                getLogger().add(dependency);
            getLogger().popIndent();
            getLogger().add("}");

            getLogger().popIndent();
            getLogger().add("}");

            getLogger().log();
        }
    }

    /**
     * Sorts by plain String.compareTo, so the order is case-sensitive (for example "B.jar" comes
     * before "a.jar"). Null arrays and arrays shorter than two are left alone.
     */
    private void sortJarFiles(
            String[]jarFiles
            ) {
        if(jarFiles==null || jarFiles.length<2)
            return;
        Arrays.sort(jarFiles,new Comparator<String>() {
            @Override
            public int compare(
                    String o1,
                    String o2
                    ) {
                return o1.compareTo(o2);
            }
        });
    }
}
