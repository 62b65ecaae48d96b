/*
 * Ant task that runs an InfoCommand over the nested inputs specs. Ant calls createInputs once for
 * each nested inputs element, then execute hands the converted list to the command and turns any
 * Fault into a BuildException.
 */
package com.tibco.devtools.archivist.tools.tasks;

import com.tibco.devtools.archivist.tools.command.InfoCommand;
import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.tasks.BundleSpec;
import com.tibco.devtools.common.tasks.GenericTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * The info task
 */
public class InfoTask extends GenericTask {
    /**
     * Create a new instance.
     */
    public InfoTask() {
        super();
        
        command = new InfoCommand(this);
    }


    /**
     * Nested create set element.
     *
     * @return set
     */
    public BundleSpec createInputs() {
        final BundleSpec bs = new BundleSpec();
        inputs.add(bs);
        
        return bs;
    }


    /**
     * Execute the task.
     *
     * @throws BuildException on task error
     */
    public void execute() throws BuildException {
        // The specs are converted only here, once Ant has added and configured every nested
        // element.
        command.setInputs(processBundleSpec(inputs));
        
        try {
            command.execute();
        } catch (final Fault e) {
            // Only the message is kept; the Fault is not attached as the cause.
            throw new BuildException(e.getMessage());
        }
    }

    
    private final InfoCommand command;
    
    /**
     * Holds one spec per nested inputs element, in the order they were created.
     */
    private List<BundleSpec> inputs = new ArrayList<BundleSpec>();
}
