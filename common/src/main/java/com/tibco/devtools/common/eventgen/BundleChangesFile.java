package com.tibco.devtools.common.eventgen;

import com.tibco.neo.model.types.VersionNumber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Adds three change counts to the version data kept by ChangesFile.
 */
public class BundleChangesFile extends ChangesFile {

	/**
	 * A bundle specialization of the change file 
	 * which includes numeric tags for various degrees
	 * of changes: IncompatibleChanges, NewFunctionalityChanges
	 * and BugFixChanges
	 * 
	 */
	
	
	public BundleChangesFile() {
		super();
	}

	
	public BundleChangesFile(VersionNumber previous, int incompatibleChanges, int newFunctionalityChanges, int bugFixChanges) {
		super(previous);
		this.incompatibleChanges = incompatibleChanges;
		this.newFunctionalityChanges = newFunctionalityChanges;
		this.bugFixChanges = bugFixChanges;
	}

	
	/**
	 * @return
	 *           Returns the number of incompatible changes
	 */
	public int getIncompatibleChanges() {
		return incompatibleChanges;
	}

	/**
	 * @return
	 *           Returns the number of new functionality changes
	 */
	public int getNewFunctionalityChanges() {
		return newFunctionalityChanges;
	}

	/**
	 * @return
	 *           Returns the number of bug fixes
	 */
	public int getBugFixChanges() {
		return bugFixChanges;
	}

	public boolean hasChanges() {
		// True when the counts sum above zero. Negative counts can offset positive ones, so -1 and
		// 1 give false.
		if (incompatibleChanges + newFunctionalityChanges + bugFixChanges > 0)
			return true;
		return false;
	}

	/**
	 * Resets the changes file to the given version and clears
	 * the change counts
	 * 
	 * @param newVersion
	 */
	public void reset(VersionNumber newVersion) {
		// The base reset runs first, then the counts are cleared.
		super.reset(newVersion);
		incompatibleChanges = 0;
		newFunctionalityChanges = 0;
		bugFixChanges = 0;
	}

	/**
	 * Parses the change file from the properties.  Properties must include tags
	 * for the number of changes of various types
	 * 
	 * @param props
	 *
	 */
	public void parse(Properties props) throws IllegalArgumentException {
		List<String> errors = new ArrayList<String>();
		parse(props, errors);
		// All three counts are read even after earlier failures, so every problem is in errors
		// before maybeThrowError runs.
		incompatibleChanges = readNumericProperty(INCOMPATIBLE_CHANGES, props, errors);
		newFunctionalityChanges = readNumericProperty(NEW_FUNCTIONALITY_CHANGES, props, errors);
		bugFixChanges = readNumericProperty(BUG_FIX_CHANGES, props, errors);
		maybeThrowError(errors);
	}

	/**
	 * Saves the changes file in properties form
	 * 
	 * @param changesFile
	 *
	 */
	public void save(File changesFile) throws IOException {
		FileWriter w = null;
		BufferedWriter bw = null;
		try {
			// FileWriter replaces any existing file and writes in the platform default charset.
			w = new FileWriter(changesFile);
			bw = new BufferedWriter(w);
			savePreamble(bw);
			// Lines take the form "IncompatibleChanges: 3". Properties.load accepts ':' as a
			// key/value separator, so these lines read back as properties.
			bw.write(new StringBuilder(INCOMPATIBLE_CHANGES).append(": ").append(incompatibleChanges).toString());
			bw.newLine();
			bw.write(new StringBuilder(NEW_FUNCTIONALITY_CHANGES).append(": ").append(newFunctionalityChanges).toString());
			bw.newLine();
			bw.write(new StringBuilder(BUG_FIX_CHANGES).append(": ").append(bugFixChanges).toString());
			bw.newLine();
			bw.flush();
			w.flush();
			bw.close();
			w.close();
		}
		catch (IOException ex) {
			// Closes whatever was opened, then rethrows the original exception.
			if (bw != null) {
				try {bw.close();} catch (IOException ex2) {}
			}
			if (w != null) {
				try {w.close();} catch (IOException ex2) {}
			}
			throw ex;
		}
	}

	//
	// property keys for serializing data
	//

	/**
	 * number of incompatible changes 
	 */
	private static final String INCOMPATIBLE_CHANGES = "IncompatibleChanges";

	/**
	 * number of new functionality changes 
	 */
	private static final String NEW_FUNCTIONALITY_CHANGES = "NewFunctionalityChanges";

	/**
	 * number of bug fix changes
	 */
	private static final String BUG_FIX_CHANGES = "BugFixChanges";
	
	/**
	 * instance variables
	 */
	private int incompatibleChanges;		// number of changes that do not maintain compatibility
	private int newFunctionalityChanges;	// number of changes that add functionality
	private int bugFixChanges;				// number of changes that do not add functionality
}
