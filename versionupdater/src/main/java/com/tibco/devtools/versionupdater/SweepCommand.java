/*
 * Resets the CHANGES files of feature and bundle projects. execute checks that every input exists.
 * loadVersionInfoSet then walks the inputs twice, once through a FeatureProcessor and once through
 * a BundleProcessor, and collects one VersionInfo per recognised project into an ordered set.
 * updateChanges resets each file in memory and unmarks the files that need no change.
 * writeChangesChanges then saves the rest in place unless the info-only flag is set.
 */
package com.tibco.devtools.versionupdater;

import com.tibco.devtools.common.Command;
import com.tibco.devtools.common.Fault;
import com.tibco.devtools.common.LogWrapper;
import com.tibco.devtools.common.eventgen.Bundle;
import com.tibco.devtools.common.eventgen.BundleChangesFile;
import com.tibco.devtools.common.eventgen.BundleProcessor;
import com.tibco.devtools.common.eventgen.ChangesFile;
import com.tibco.devtools.common.eventgen.FeatureProcessor;
import com.tibco.devtools.common.eventgen.ReleaseUnit;
import com.tibco.devtools.common.eventgen.ReleaseUnitChangesFile;
import com.tibco.devtools.common.iterator.BundleIterator;
import com.tibco.devtools.common.iterator.FeatureIterator;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class SweepCommand extends Command {
	/**
	 * Projects or directories of them to sweep; execute refuses a null or empty list.
	 */
	private List<File> filesToAnalyze;

	/**
	 * When set, the reset is computed and logged but no file is written.
	 */
	private boolean infoOnly;

	/**
	 * Name of the file replaced in each component directory.
	 */
	private static final String CHANGES_FILE = "CHANGES";
	/**
	 * Prefix of the temp file written beside CHANGES before it replaces the original.
	 */
	private static final String TEMP_CHANGES_FILE = "updatedchanges";


	public SweepCommand(LogWrapper logger) {
        super(logger);
    }
   	
	public void setAnalyzedFiles(List<File> filesToAnalyze) {
		this.filesToAnalyze = filesToAnalyze;
	}

	public void setInfoOnly() {
		this.infoOnly = true;
	}

	public void execute() {
		if (isHelping()) {
			getLogger().log(HELP);
		} else {
			// Every input must exist before analysis starts, so one bad path stops the run with a
			// Fault and nothing is written.
			if ((filesToAnalyze == null) || (filesToAnalyze.size() == 0)) {
				throw new Fault("no files to analyze have been specified");
			} else {
				for (Iterator iterator = filesToAnalyze.iterator(); iterator.hasNext();) {
					File f = (File) iterator.next();
					if (!f.exists()) {
						throw new Fault("file " + f.getAbsolutePath() + " does not exist");
					}
				}

				updateChangesFiles(this.filesToAnalyze);
			}
		}
	}

	/**
	 * Order matters: the set must be fully loaded before updateChanges marks the entries to write,
	 * and the write step reads those marks.
	 */
	private void updateChangesFiles(List<File> filesToAnalyze) {
		getLogger().log("Analyzing features and member bundles...");
		getLogger().pushIndent();

		Set<VersionInfo> versionInfoSet = loadVersionInfoSet(filesToAnalyze);

		getLogger().popIndent();

		updateChanges(versionInfoSet);

		if (infoOnly) {
			getLogger().log("Information only, no changes will be written.");
		} else {
			writeChangesChanges(versionInfoSet);
		}
		getLogger().log("");
		getLogger().log("");
		getLogger().log("Done");
	}

	/**
	 * Loads a set of VersionInfo objects for a list of files.
	 * @param componentFiles files that define components.
	 * @return VersionInfo objects for the components in specified files.
	 */
	protected Set<VersionInfo> loadVersionInfoSet(List<File> componentFiles) {
		// Ordered by component ID, version, then kind (feature or bundle). A second project of the
		// same kind, ID and version, such as one project reached through two inputs, is dropped by
		// TreeSet.add, so it is swept once.
		Set<VersionInfo> versionInfoSet = new TreeSet<VersionInfo>();
        
        // Features are collected first, then bundles, into the same set, and both passes get the
        // same inputs.
        FeatureIterator featureIterator = new FeatureIterator();
        for( File f : componentFiles ) {
        	featureIterator.addBundleOrDirectory(f);
        }
        new FeatureProcessor(getLogger())
        {
        	private VersionInfo currentVersionInfo;
        	private boolean featureProject;
        	
			// Each feature gets a fresh VersionInfo here, and the callbacks that follow fill it
			// until featureEnd.
			protected void featureStart(String featurePath) {
				currentVersionInfo = new VersionInfo(featurePath);
				getLogger().log("Analyzing " + currentVersionInfo.getComponentDir() + "...");
                getLogger().pushIndent();
			}

			protected void buildPropertiesFound(String projectPathName, Properties buildProps) {
				// Build properties mark the path as a real project; without them the feature is
				// not swept.
				featureProject = true;
			}

			protected void changesFileFound(String filePathName, ReleaseUnitChangesFile cf) {
				currentVersionInfo.setChanges(cf);
			}

			protected void featureFound(String filePathName, ReleaseUnit ru) {
				currentVersionInfo.setComponentDesc(ru);
			}

			protected void featureEnd(String featurePath ){
				// A feature is kept only with build properties and a release unit descriptor, so
				// later steps can read getComponentDesc without a null check. Clearing the fields
				// readies this processor for the next feature.
				if (featureProject && (currentVersionInfo.getComponentDesc() != null)) {
					versionInfoSet.add(currentVersionInfo);
				}
				currentVersionInfo = null;
				featureProject = false;
                getLogger().popIndent();
			}
        }.process(featureIterator);

        
        BundleIterator bundleIterator = new BundleIterator();
        for( File f : componentFiles ) {
        	bundleIterator.addBundleOrDirectory(f);
        }
        new BundleProcessor(getLogger())
        {
        	private VersionInfo currentVersionInfo;
        	private boolean bundleProject;
        	
			@Override
			protected void bundleStart(String bundlePath) {
				// Same lifecycle as the feature pass, with the bundle manifest as the descriptor.
				currentVersionInfo = new VersionInfo(bundlePath);
				getLogger().log("Analyzing " + currentVersionInfo.getComponentDir() + "...");
                getLogger().pushIndent();
			}

			@Override
			protected void buildPropertiesFound(String projectPathName, Properties buildProps) {
				bundleProject = true;
			}

			@Override
			protected void changesFileFound(String filePathName, BundleChangesFile cf) {
				currentVersionInfo.setChanges(cf);
			}

			@Override
			protected void manifestFound(String manifestPathName, Bundle b) {
				currentVersionInfo.setComponentDesc(b);
			}

			@Override
			protected void bundleEnd(String bundlePath) {
				// A bundle with no build properties or no manifest is skipped.
				if (bundleProject && (currentVersionInfo.getComponentDesc() != null)) {
					versionInfoSet.add(currentVersionInfo);
				}
				currentVersionInfo = null;
				bundleProject = false;
                getLogger().popIndent();
			}
        }.process(bundleIterator);

		return versionInfoSet;
	}

	private void updateChanges(Set<VersionInfo> versionInfoSet) {
		getLogger().log("");
		getLogger().log("");
		getLogger().log("Sweeping bundle and release unit changes files...");
		getLogger().pushIndent();

		for (Iterator<VersionInfo> iterator = versionInfoSet.iterator(); iterator.hasNext();) {
			VersionInfo vi = iterator.next();
			getLogger().log("Checking " + vi.getComponentDir());
			getLogger().pushIndent();
			ChangesFile changes = vi.getChanges();
			VersionNumber version = vi.getComponentDesc().getVersion();
			// Example: if the current version is 2.1.0 with a qualifier, the previous version is
			// 2.1.0 without one and hasChanges is false, the file is already cleared. If the
			// previous version is 2.0.0, or any change is counted, the file is reset to 2.1.0.
			if (changes == null) {
				// The entry stays in the set with null changes, so nothing is written for it.
				getLogger().log(LogWrapper.WARNING, "component has no CHANGES file");
			} else if (changes.hasChanges() || !(version.equals(changes.getPrevious())
					|| new VersionNumber(version.getMajor(), version.getMinor(), version.getServicePack(), null).equals(changes.getPrevious()))) {
				getLogger().log("Clearing changes file");
				// The component's current version becomes the previous version in the cleared
				// file. A feature whose version rose only through its members has zero counts, but
				// its previous version is behind, so it is reset too. A previous version equal to
				// the current one with or without its qualifier is already current.
				changes.reset(version);
			} else {
				getLogger().log("Changes file already cleared, no update needed");				
				vi.setChanges(null); // we don't need to write this one out
			}
			getLogger().popIndent();
		}

		getLogger().popIndent();
	}

	/**
	 * Each marked file is saved to a temp file in the same directory; the original is then deleted
	 * and the temp file renamed into its place. A failure on one component is logged and the loop
	 * moves on to the next.
	 */
	private void writeChangesChanges(Set<VersionInfo> versionInfoSet) {
		getLogger().log("");
		getLogger().log("");
		getLogger().log("Writing updated release unit and bundle manifests...");
		getLogger().pushIndent();

		for (Iterator<VersionInfo> iterator = versionInfoSet.iterator(); iterator.hasNext();) {
			VersionInfo vi = iterator.next();
			if (vi.getChanges() != null) {
				File inFile = new File(vi.getComponentDir(), CHANGES_FILE);
				File outFile = null;
				try {
					// this may throw an IOException:
					outFile = File.createTempFile(TEMP_CHANGES_FILE, ".tmp", inFile.getAbsoluteFile().getParentFile());
					// this may throw an IOException:
					vi.getChanges().save(outFile);
				} catch (IOException e) {
					// A failed save removes its temp file and leaves the original untouched.
					if (outFile != null) {
						outFile.delete();
					}
					getLogger().log(LogWrapper.ERROR, "I/O error updating " + inFile.getAbsolutePath() + ": " + e);
					continue;					
				}

				// The original is deleted only after the new content is fully saved, and if the
				// delete fails the temp file is removed and the original stays.
				if (!inFile.delete()) {
					getLogger().log(LogWrapper.ERROR, inFile.getAbsolutePath() + " could not be deleted prior to temp rename, update failed");					
					outFile.delete();
					continue;
				} else if (!outFile.renameTo(inFile)) {
					// If the rename fails after the delete, only an error is logged, and the new
					// content stays in the temp file under its generated name.
					getLogger().log(LogWrapper.ERROR, outFile.getAbsolutePath() + " could not be renamed to " + inFile.getAbsolutePath());					
				}
			}
		}

		getLogger().popIndent();
	}

	/**
	 * Usage text that execute logs when isHelping is true.
	 */
	private static final String HELP =
			"-------------------------------------------------------------------------" + "\n" +
			"sweep" + "\n" +
			"\n" +
			"    Reset the CHANGES files for a set of projects, setting their counters to zero and their" + "\n" +
			"    previous version to the component's current version." + "\n" +
			"\n" +
			"    Arguments:" + "\n" +
			"\n" +
			"        -analyzedFiles <file1>...<fileN> = One or more feature or bundle projects, or directories of same, whose" + "\n" +
			"        CHANGES files will be reset." + "\n" +
			"\n" +
			"        -infoOnly = If present, proposed changes are written to the console, but no changes are actually made to bundle or feature CHANGES files" + "\n" +
			"\n" +
			"    Examples:" + "\n" +
			"\n" +
			"        sweep -analyzedFiles /foo/bar/componentRootDir /foo/bar/foo.jar -infoOnly" + "\n";
}
