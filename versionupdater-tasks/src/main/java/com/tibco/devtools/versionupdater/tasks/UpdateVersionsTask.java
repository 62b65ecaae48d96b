/*
 * Ant task that gathers nested analyzedFiles specs, resolves them with processBundleSpec at
 * execute time, and feeds them to an UpdateCommand, whose Fault becomes a BuildException with only
 * its message.
 */
package com.tibco.devtools.versionupdater.tasks;

import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.tasks.BundleSpec;
import com.tibco.devtools.common.tasks.GenericTask;
import com.tibco.devtools.versionupdater.UpdateCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

public class UpdateVersionsTask extends GenericTask {

	public UpdateVersionsTask() {
		command = new UpdateCommand(this);
	}
	
	/**
	 * Every call appends a fresh spec, so several nested elements accumulate in order.
	 */
	public BundleSpec createAnalyzedFiles() {
		BundleSpec bs = new BundleSpec();
		analyzedFiles.add(bs);
		return bs;
	}
	
	public void setInfoOnly(boolean infoOnly) {
		// Passing false is a no-op, because the command only exposes a way to enable info-only
		// mode.
		if (infoOnly) {
			command.setInfoOnly();
		}
	}

	@Override
	public void execute() throws BuildException {
		// The specs are handed over here rather than on creation, once all nested elements exist.
		command.setAnalyzedFiles(processBundleSpec(analyzedFiles));
		try {
			command.execute();
		} catch (Fault e) {
			throw new BuildException(e.getMessage());
		}
	}

	private UpdateCommand command;
	private List<BundleSpec> analyzedFiles = new ArrayList<BundleSpec>();
}
