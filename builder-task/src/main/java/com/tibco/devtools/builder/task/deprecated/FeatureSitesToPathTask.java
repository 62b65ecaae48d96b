package com.tibco.devtools.builder.task.deprecated;

import com.tibco.devtools.builder.deprecated.PlatformConfigurator;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.eclipse.core.runtime.CoreException;
import org.xml.sax.SAXException;

/**
 * An ANT task that expose the content of the "<tt>platform:/plugin/</tt>"
 * directories referenced in a feature manifest as an ANT path . The path
 * directories can thus be used in other ANT tasks such as
 * {@link org.apache.tools.ant.taskdefs.Javac}.
 * <p>
 * 
 * <pre>
 * This task must be specified in the project definition like in the example below.
 * 
 *  &lt;taskdef name=&quot;featureSitesToPath&quot; classname=&quot;com.tibco.devtools.builder.task.deprecated.FeatureSitesToPathTask&quot;&gt;
 *      &lt;classpath&gt;
 *          &lt;pathelement location=&quot;lib/builders-deprecated.jar&quot; /&gt;
 *      &lt;/classpath&gt;
 *  &lt;/taskdef&gt;
 * </pre>
 * 
 * </p>
 * <p>
 * 
 * <pre>
 * A 'path' containing a directory for each 'sites' directories referenced in the feature manifest
 * can be exposed to a project using the syntax below:
 * 
 *  &lt;featureSitesToPath pathid=&quot;identifier&quot; 
 *                       sitesRootFolder=&quot;localSiteFolder&quot;
 *                       featureManifestLocation=&quot;location&quot;  /&gt;
 * 
 * where identifier refers to the path identifier to be created.
 * </pre>
 * 
 * </p>
 */

public class FeatureSitesToPathTask extends Task {
	/**
	 * Attribute values are held by this configurator, not by the task; the setters below only
	 * forward to it.
	 */
	private final PlatformConfigurator platformConfigurator = new PlatformConfigurator();

	private String pathid;

	public void setPathid(final String pathid) {
		this.pathid = pathid;
	}

	public void setSitesRootFolder(final String sitesRootFolder) {
		this.platformConfigurator.setSitesRootFolder(sitesRootFolder);
	}

	/**
	 * Checked exceptions declared by the configurator surface while the attribute is being set,
	 * before execute runs.
	 */
	public void setFeatureManifestLocation(
			final String featureManifestLocation ) throws FileNotFoundException, SAXException,
			CoreException {
		this.platformConfigurator
				.setFeatureManifestLocation(featureManifestLocation);

	}

	@Override
	public void execute() throws BuildException {
		// A missing pathid fails before the configurator is asked for any folders.
		if (pathid == null) {
			throw new BuildException("pathid attribute must be set");
		}
		try {
			final String[] files = platformConfigurator.getFolderList();
			// A null list registers no reference under pathid, while an empty array registers an
			// empty path.
			if (files != null) {
				final Path path = new Path(getProject());
				for (int i = 0; i < files.length; i++) {
					final Path.PathElement pathElement = path
							.createPathElement();
					// Each entry is a folder path string and is added in the order the
					// configurator returns it.
					pathElement.setLocation(new File(files[i]));
				}
				getProject().addReference(pathid, path);
			}
		} catch (Exception exception) {
			throw new BuildException( exception );
		}
	}
}
