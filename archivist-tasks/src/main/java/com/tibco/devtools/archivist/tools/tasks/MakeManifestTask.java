package com.tibco.devtools.archivist.tools.tasks;

import com.tibco.devtools.archivist.tools.command.MakeManifestCommand;
import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.tasks.BundleSpec;
import com.tibco.devtools.common.tasks.GenericTask;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;

/**
 * The utility to generate the Eclipse manifest from a list of dependencies.
 */
public class MakeManifestTask extends GenericTask {
    /**
     * Create a new instance.
     */
    public MakeManifestTask() {
        super();
        
        // One command per task, handed this task. The attribute setters below write straight into
        // it.
        command = new MakeManifestCommand(this);
    }
    
    
    /**
     * The name function set method.
     *
     * @param name The name
     */
    public void setName(final String name) {
        command.setName(name);
    }
    
    
    /**
     * The checkSoftDependencies function set method.
     *
     * @param checkSoftDependencies The checkSoftDependencies
     */
    public void setCheckSoftDependencies(
            final boolean checkSoftDependencies) {
        // False does nothing. The flag can only be switched on here, so leaving it false keeps the
        // command's own default.
        if (checkSoftDependencies) command.setCheckSoftDependencies();
    }
    
    
    /**
     * The symbolicName function set method.
     *
     * @param symbolicName The symbolicName
     */
    public void setSymbolicName(final ComponentID symbolicName) {
        command.setSymbolicName(symbolicName);
    }


    /**
     * The version function set method.
     *
     * @param version The version
     */
    public void setVersion(final VersionNumber version) {
        command.setVersion(version);
    }


    /**
     * The manifestFile function set method.
     *
     * @param manifestFile The manifestFile
     */
    public void setManifestFile(final File manifestFile) {
        // Only recorded here. Nothing is written until execute runs the command.
        command.setManifestFile(manifestFile);
    }


    /**
     * The bundleFile function set method.
     *
     * @param bundleFile The bundleFile
     */
    public void setBundleFile(final File bundleFile) {
        command.setBundleFile(bundleFile);
    }
    

    /**
     * Nested create set element.
     *
     * @return set
     */
    public BundleSpec createDependentComponents() {
        // Ant calls this once per nested element and sets attributes on the returned spec
        // afterwards, so only the reference is kept here.
        final BundleSpec bs = new BundleSpec();
        dependentComponents.add(bs);
        
        return bs;
    }
    
    
    /**
     * Nest additional imported package.
     * @return imported package.
     */
    public ImportedPackage createImportPackage() {
    	// Ant sets the name on the returned element after this call, so names are read only in
    	// execute.
    	final ImportedPackage ip = new ImportedPackage();
    	importedPackages.add(ip);
    	
    	return ip;
    }


    /**
     * Execute the utility by writing to the specified file the manifest.
     *
     * @throws BuildException attribute error
     */
    public void execute() throws BuildException {
        // Specs are resolved only now, after Ant has finished configuring every nested element.
        command.setDependentComponents(processBundleSpec(dependentComponents));

        // Names are gathered into a set, so a repeated package name reaches the command once, and
        // in no fixed order.
        final Set<String> packages = new HashSet<String>();
        for (final ImportedPackage ip : importedPackages) {
            packages.add(ip.getName());
        }
        
        command.setImportPackages(packages);

        try {
            // Only the Fault's message is carried into the BuildException that fails the build.
            command.execute();
        } catch (final Fault e) {
            throw new BuildException(e.getMessage());
        }
    }

    
    private final MakeManifestCommand command;
    
    private final List<BundleSpec> dependentComponents = new ArrayList<BundleSpec>();
    
    private final Set<ImportedPackage> importedPackages = new HashSet<ImportedPackage>();
}
