package com.tibco.devtools.archivist.tools.tasks;

import com.tibco.devtools.archivist.tools.command.VerifyManifestCommand;
import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.tasks.BundleSpec;
import com.tibco.devtools.common.tasks.GenericTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * The utility to verify an Eclipse manifest
 */
public class VerifyManifestTask extends GenericTask {
    /**
     * Create a new instance.
     */
    public VerifyManifestTask() {
        super();
        
        // One command per task, handed this task. Execute, the element lists and the flag setters
        // all feed into it.
        command = new VerifyManifestCommand(this);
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
     * The checkSoftDependencies function set method.
     * 
     * @param checkSoftDependencies The checkSoftDependencies
     */
    public void setCheckSoftDependencies(final boolean checkSoftDependencies) {
        // False does nothing. The flag can only be switched on here, so leaving it false keeps the
        // command's own default.
        if (checkSoftDependencies) command.setCheckSoftDependencies();
    }


    /**
     * The eclipseBestPractices function set method.
     * 
     * @param eclipseBestPractices The eclipseBestPractices
     */
    public void setEclipseBestPractices(final boolean eclipseBestPractices) {
        // Same rule as checkSoftDependencies: only true reaches the command.
        if (eclipseBestPractices) command.setEclipseBestPractices();
    }


    /**
     * Execute the utility by writing to the specified file the report
     * of compliance problems.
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

        
    private final VerifyManifestCommand command;

    private List<BundleSpec> dependentComponents = new ArrayList<BundleSpec>();
    private List<BundleSpec> analyzedFiles = new ArrayList<BundleSpec>();
}
