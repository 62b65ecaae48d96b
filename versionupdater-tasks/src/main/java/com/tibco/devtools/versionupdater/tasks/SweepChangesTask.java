/*
 * Ant task that collects nested analyzedFiles specs, resolves them through processBundleSpec when
 * it runs, and passes the result to a SweepCommand, rethrowing any Fault as a BuildException.
 */
package com.tibco.devtools.versionupdater.tasks;

import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.tasks.BundleSpec;
import com.tibco.devtools.common.tasks.GenericTask;
import com.tibco.devtools.versionupdater.SweepCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

public class SweepChangesTask extends GenericTask {

	public SweepChangesTask() {
		command = new SweepCommand(this);
	}
	
	/**
	 * Each nested analyzedFiles element gets its own spec, kept in list order.
	 */
	public BundleSpec createAnalyzedFiles() {
		BundleSpec bs = new BundleSpec();
		analyzedFiles.add(bs);
		return bs;
	}
	
	public void setInfoOnly(boolean infoOnly) {
		// False leaves the command as it is, because the command only offers a switch to turn
		// info-only on.
		if (infoOnly) {
			command.setInfoOnly();
		}
	}

	@Override
	public void execute() throws BuildException {
		// Resolved only at execute time, after every nested spec has been added.
		command.setAnalyzedFiles(processBundleSpec(analyzedFiles));
		try {
			command.execute();
		} catch (Fault e) {
			throw new BuildException(e.getMessage());
		}
	}

	private SweepCommand command;
	private List<BundleSpec> analyzedFiles = new ArrayList<BundleSpec>();
}
