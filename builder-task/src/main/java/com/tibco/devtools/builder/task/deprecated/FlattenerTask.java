package com.tibco.devtools.builder.task.deprecated;

import com.tibco.devtools.builder.deprecated.Flattener;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

/**
 * An ANT task that flatten the content of all the "<tt>platform:/plugin/</tt>"
 * directories referenced in a feature manifest and exposes the flattened files
 * as an ANT path.
 * 
 * <p>
 * 
 * <pre>
 * The flattening of directories is performed by the
 * {@link com.tibco.devtools.builder.deprecated.Flattener} and the task gives
 * access to
 * {@link com.tibco.devtools.builder.deprecated.Flattener#setSitesRootFolders(String)},
 * {@link com.tibco.devtools.builder.deprecated.Flattener#setIgnoredPrefixes(String)} ,
 * {@link com.tibco.devtools.builder.deprecated.Flattener#setFeatureManifestLocation(String)}
 * properties. Once configured the flattener is invoked and put the references
 * to all the flattened files in a path structure which can then be used as an
 * input to other ANT tasks such as {@link org.apache.tools.ant.taskdefs.Copy}
 * (see example below).
 * <p>
 * 
 * 
 * The example below configures the flattener and convert and flattens the
 * content of the sites in a local directory then copies the files in a given
 * local directory .
 * 
 * <pre>
 *  &lt;taskdef name=&quot;flattener&quot; classname=&quot;com.tibco.devtools.builder.task.deprecated.FlattenerTask&quot;&gt;
 *      &lt;classpath&gt;
 *          &lt;pathelement location=&quot;lib/builders-deprecated.jar&quot; /&gt;
 *      &lt;/classpath&gt;
 *  &lt;/taskdef&gt;
 *  &lt;flattener pathid=&quot;identifier&quot; 
 *             sitesRootFolders=&quot;localSiteFolder1,localSiteFolder2,etc.&quot;
 *             ignoredPrefixes=&quot;org.eclipse,com.apple&quot;
 *             featureManifestLocation=&quot;location&quot;  /&gt;
 *  &lt;copy todir=&quot;outputDirectory&quot; overwrite=&quot;true&quot; flatten=&quot;true&quot;&gt;
 *      &lt;mapper type=&quot;flatten&quot;/&gt;
 *      &lt;path refid=&quot;identifier&quot;/&gt;
 *  &lt;/copy&gt;
 * 
 * </pre>
 */
public class FlattenerTask extends Task {
	/**
	 * Attribute values are held by this flattener, not by the task; the setters below only forward
	 * to it.
	 */
	private final Flattener flattener = new Flattener();

	private String pathid;

	public void setPathid(final String pathid) {
		this.pathid = pathid;
	}

	/**
	 * The value is a comma-separated list, for example "site1,site2", as the class example shows.
	 */
	public void setSitesRootFolders(final String sitesRootFolders) {
		this.flattener.setSitesRootFolders(sitesRootFolders);
	}

	public void setFeatureManifestLocation(
			final String featureManifestLocation ) {
		this.flattener.setFeatureManifestLocation(featureManifestLocation);
	}

	public void setIgnoredPrefixes(final String ignoredPrefixes) {
		this.flattener.setIgnoredPrefixes(ignoredPrefixes);
	}

	@Override
	public void execute() throws BuildException {
		// The check runs before flatten, so a missing pathid fails without any flattening work
		// being done.
		if (pathid == null) {
			throw new BuildException("pathid attribute must be set");
		}
		try {
			// Flattening happens only at execute time, and the returned files go into the path in
			// the same order.
			final File[] files = flattener.flatten();
			// A null result registers no reference under pathid, while an empty array registers an
			// empty path.
			if (files != null) {
				final Path path = new Path(getProject());
				for (int i = 0; i < files.length; i++) {
					final Path.PathElement pathElement = path
							.createPathElement();
					pathElement.setLocation(files[i]);
				}
				getProject().addReference(pathid, path);
			}
		} catch (Exception exception) {
			throw new BuildException( exception );
		}
	}
}
