package com.tibco.devtools.archivist.tools.tasks;

import com.tibco.devtools.archivist.tools.command.MakeFeatureCommand;
import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.tasks.BundleSpec;
import com.tibco.devtools.common.tasks.GenericTask;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * The utility to generate a provide a requires structure for
 * a list of Eclipse Features
 */
public class MakeFeatureTask extends GenericTask {
    /**
     * Create a new instance.
     */
    public MakeFeatureTask() {
        super();
        
        // One command per task, handed this task. The attribute setters below write straight into
        // it.
        command = new MakeFeatureCommand(this);
    }
    
    
    /**
     * The id function set method.
     *
     * @param id The id
     */
    public void setId(final ComponentID id) {
        // Ant converts the attribute text to a ComponentID before this call. The value passes on
        // unchecked.
        command.setId(id);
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
     * The featureFile function set method.
     *
     * @param featureFile The featureFile
     */
    public void setOutputFile(final File featureFile) {
        // Only recorded here. Nothing is written until execute runs the command.
        command.setOutputFile(featureFile);
    }
    

    /**
     * Nested create set element.
     *
     * @return set
     */
    public BundleSpec createFeatureDependencies() {
        // Ant calls this once per nested element and sets attributes on the returned spec
        // afterwards, so only the reference is kept here.
        final BundleSpec bs = new BundleSpec();
        featureDependencies.add(bs);

        return bs;
    }

    
    /**
     * Nested create set element.
     *
     * @return set
     */
    public BundleSpec createBundleDependencies() {
        final BundleSpec bs = new BundleSpec();
        bundleDependencies.add(bs);

        return bs;
    }


    /**
     * Nested create set element.
     *
     * @return set
     */
    public BundleSpec createFeatureMembers() {
        final BundleSpec bs = new BundleSpec();
        featureMembers.add(bs);
        
        return bs;
    }


    /**
     * Execute the utility by writing to the specified file the fully
     * expanded OSGI Feature dependency set.
     *
     * @throws BuildException on task error
     */
    public void execute() throws BuildException {
        // The spec lists are resolved only now, after Ant has finished configuring every nested
        // element.
        command.setFeatureMembers(processBundleSpec(featureMembers));
        command.setFeatureDependencies(processBundleSpec(featureDependencies));
        command.setBundleDependencies(processBundleSpec(bundleDependencies));

        try {
            // Only the Fault's message is carried into the BuildException that fails the build.
            command.execute();
        } catch (final Fault e) {
            throw new BuildException(e.getMessage());
        }
    }

    
    private final MakeFeatureCommand command;
    
    private List<BundleSpec> featureDependencies = new ArrayList<BundleSpec>();
    private List<BundleSpec> bundleDependencies = new ArrayList<BundleSpec>();
    private List<BundleSpec> featureMembers = new ArrayList<BundleSpec>();
}
