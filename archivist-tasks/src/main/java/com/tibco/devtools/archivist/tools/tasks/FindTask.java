package com.tibco.devtools.archivist.tools.tasks;

import com.tibco.devtools.archivist.tools.command.FindCommand;
import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.tasks.BundleSpec;
import com.tibco.devtools.common.tasks.GenericTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * The find task
 */
public class FindTask extends GenericTask {
    /**
     * Create a new instance.
     */
    public FindTask() {
        super();
        
        // One command per task, handed this task. The attribute setters below write straight into
        // it.
        command = new FindCommand(this);
    }
    
    
    /**
     * The entry function set method.
     *
     * @param targetEntry The targetEntry
     */
    public void setEntry(final String targetEntry) {
        // Values pass to the command unchecked. Any validation happens in the command.
        command.setEntry(targetEntry);
    }
    
    
    /**
     * The targetPackage function set method.
     *
     * @param targetPackage The targetPackage
     */
    public void setPackage(final String targetPackage) {
        command.setPackage(targetPackage);
    }
    
    
    /**
     * The Class function set method.
     *
     * @param targetClass The targetClass
     */
    public void setClass(final String targetClass) {
        command.setClass(targetClass);
    }
    

    /**
     * Nested create set element.
     *
     * @return set
     */
    public BundleSpec createInputs() {
        // Ant sets attributes on the returned spec after this call, so resolution waits for
        // execute.
        final BundleSpec bs = new BundleSpec();
        inputs.add(bs);
        
        return bs;
    }


    /**
     * Execute the task.
     *
     * @throws BuildException on task error
     */
    @Override
    public void execute() throws BuildException {
        command.setInputs(processBundleSpec(inputs));
        
        try {
            // Only the Fault's message is carried into the BuildException that fails the build.
            command.execute();
        } catch (final Fault e) {
            throw new BuildException(e.getMessage());
        }
    }
    
    
    private final FindCommand command;
    private List<BundleSpec> inputs = new ArrayList<BundleSpec>();
}
