package com.tibco.devtools.archivist.tools.tasks;

import com.tibco.devtools.archivist.tools.command.ManifestDependencyClosureCommand;
import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.tasks.BundleSpec;
import com.tibco.devtools.common.tasks.GenericTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * The utility to generate the fully expanded Eclipse Manifest dependency 
 * set from the set provided.
 */
public class ManifestDependencyClosureTask extends GenericTask {
    /**
     * Create a new instance.
     */
    public ManifestDependencyClosureTask() {
        super();

        // One command per task, handed this task. Execute and the element lists all feed into it.
        command = new ManifestDependencyClosureCommand(this);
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
     * Nested create set element.
     *
     * @return set
     */
    public BundleSpec createAnalyzedFiles() {
        final BundleSpec bs = new BundleSpec();
        analyzedFiles.add(bs);
        
        return bs;
    }

    
    /**
     * Execute the utility by writing to the specified file the dependency
     * closure.
     *
     * @throws BuildException on task error
     */
    public void execute() throws BuildException {
        // Specs are resolved only now, after Ant has finished configuring every nested element.
        command.setDependentComponents(processBundleSpec(dependentComponents));
        command.setAnalyzedFiles(processBundleSpec(analyzedFiles));
      
        try {
            // Only the Fault's message is carried into the BuildException that fails the build.
            command.execute();
        } catch (final Fault e) {
            throw new BuildException(e.getMessage());
        }
    }
    

    private final ManifestDependencyClosureCommand command;

    private List<BundleSpec> dependentComponents = new ArrayList<BundleSpec>();
    private List<BundleSpec> analyzedFiles = new ArrayList<BundleSpec>();
}
