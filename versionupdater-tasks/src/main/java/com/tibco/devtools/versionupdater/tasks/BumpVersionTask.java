/*
 * Ant task that forwards its project directory and bump type settings to a BumpCommand and runs
 * it, turning any Fault into a BuildException carrying only the message.
 */
package com.tibco.devtools.versionupdater.tasks;

import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.tasks.GenericTask;
import com.tibco.devtools.versionupdater.BumpCommand;

import org.apache.tools.ant.BuildException;

public class BumpVersionTask extends GenericTask {

	public void setProjectDir(String projectDir) {
		command.setProjectDir(projectDir);
	}

	public void setBumpType(int bumpType) {
		command.setBumpType(bumpType);
	}

	@Override
	public void execute() throws BuildException {
		try {
			command.execute();
		} catch (Fault e) {
			throw new BuildException(e.getMessage());
		}

	}
	/**
	 * Created during construction with this task passed in, so it exists before Ant calls either
	 * setter.
	 */
	private BumpCommand command = new BumpCommand(this);

}
