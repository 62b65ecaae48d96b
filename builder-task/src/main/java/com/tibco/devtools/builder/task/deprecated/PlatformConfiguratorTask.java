/*
 * Passes every entry of a Path, found by its Ant reference id, to
 * PlatformConfigurator.configureSite.
 */
package com.tibco.devtools.builder.task.deprecated;

import com.tibco.devtools.builder.deprecated.PlatformConfigurator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class PlatformConfiguratorTask extends Task {

	private Path path;

	public void setPathid(final String pathid) {
		final Object object = getProject().getReference(pathid);
		if (!(object instanceof Path)) {
			throw new IllegalArgumentException(
					"pathid should be a reference to a Path");
		}

		this.path = (Path) object;
	}

	@Override
	public void execute() throws BuildException {
		// setPathid already rejects references that are not a Path, so a null here means the
		// attribute was never given.
		if (path == null) {
			throw new BuildException("pathid attribute must be set");
		}
		try {
			PlatformConfigurator.configureSite(path.list());
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}
}
