/*
 * Reads a feature's version from the source directory, asks VersionMatcher for a build number for
 * that feature, version and tag string, and writes the number zero-padded into a properties file
 * under the configured property name. Ant calls the setters from the task's attributes before
 * execute, which uses them in one pass: extract the version, get the number, format it, store it,
 * and optionally print a summary.
 */
package com.tibco.devtools.builder.task;

import com.tibco.devtools.builder.FeatureVersionExtractor;
import com.tibco.devtools.builder.VersionMatcher;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.CoreException;
import org.osgi.framework.Version;

public class VersionMatcherTask extends Task {

	private String tags;
	private boolean verbose;
	private String propertyFile;
	private String prevBuildNumPropName;
	private String featureId;
	private String releaseUnitDir;
	private boolean increment;

	public void setTags(final String tags) {
		this.tags = tags;
	}

	public void setBuildNumberProperty(final String buildProperty) {
		this.prevBuildNumPropName = buildProperty;
	}

	public void setPropertyFile(final String propertyFile) {
		this.propertyFile = propertyFile;
	}

	public void setFeatureName(final String featureName) {
		this.featureId = featureName;
	}

	public void setSrcDir(final String srcDir) {
		this.releaseUnitDir = srcDir;
	}

	public void setVerbose(final boolean verbose) {
		this.verbose = verbose;
	}

	public void setIncrement(final boolean increment) {
		this.increment = increment;
	}

	@Override
	public void execute() throws BuildException {
		try {
			final Version version = FeatureVersionExtractor.getVersion(
					releaseUnitDir, featureId);
			final int buildNumber = VersionMatcher.getBuildNumber(featureId,
					version, tags, verbose);
			// The "000" pattern pads to at least three digits but never truncates: 7 becomes
			// "007", 42 becomes "042", 1234 stays "1234".
			final NumberFormat formatter = new DecimalFormat("000");

			final String formatted = formatter.format(buildNumber);
			final Properties prop = new Properties();
			prop.setProperty(prevBuildNumPropName, formatted);
			// Opening the stream replaces any earlier file contents, so the file ends up holding
			// just this property plus the date comment store writes; the finally block closes it
			// even if store fails.
			final FileOutputStream out = new FileOutputStream(propertyFile);
			try {
				prop.store(out, null);
			} finally {
				out.close();
			}
			if (verbose) {
				System.out.println("Got build number " + buildNumber
						+ " outputted as '" + formatted + "' to "
						+ propertyFile);
			}
		} catch (CoreException exception) {
			// Both the version lookup failure and the file write failure are wrapped so that Ant
			// reports them as a build failure.
			throw new BuildException(exception);
		} catch (IOException exception) {
			throw new BuildException(exception);
		}

	}

}
