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
 * The representation of the <code>.changes</code> file for a release.
 */
public class ReleaseUnitChangesFile extends ChangesFile
{
	/**
	 * Creates an empty change file model.
	 */
	public ReleaseUnitChangesFile() {
	}

	/**
	 * Creates a change file with the default values.
	 */
	public ReleaseUnitChangesFile(
		VersionNumber previous,
		int removeBundleChanges,
		int addBundleChanges)
	{
		super(previous);
		this.removeBundleChanges = removeBundleChanges;
		this.addBundleChanges = addBundleChanges;
	}

	/**
	 * Returns the number of bundles that have been removed since the previous
	 * release.
	 */
	public int getRemoveBundleChanges() {
		return removeBundleChanges;
	}

	/**
	 * Returns the number of bundles that have been added since the previous
	 * release.
	 */
	public int getAddBundleChanges() {
		return addBundleChanges;
	}

	@Override
	public boolean hasChanges() {
		// A change is counted whenever the combined added and removed bundle counts are positive.
		return addBundleChanges + removeBundleChanges > 0;
	}

	@Override
	public void reset(VersionNumber newVersion) {
		super.reset(newVersion);
		// The counts are cleared after the base reset, so the new version starts with no bundle
		// changes.
		removeBundleChanges = 0;
		addBundleChanges = 0;
	}

	@Override
	public void parse(Properties props) throws IllegalArgumentException {
		List<String> errors = new ArrayList<String>();
		// Problems from the base fields and from both counts are gathered first, so a single
		// exception can report all of them.
		super.parse(props, errors);
		removeBundleChanges = readNumericProperty(REMOVE_BUNDLE_CHANGES, props, errors);
		addBundleChanges = readNumericProperty(ADD_BUNDLE_CHANGES, props, errors);
		maybeThrowError(errors);
	}

	@Override
	public void save(File changesFile) throws IOException {
		FileWriter w = null;
		BufferedWriter bw = null;
		try {
			// This overwrites any existing file and uses the platform default encoding.
			w = new FileWriter(changesFile);
			bw = new BufferedWriter(w);
			savePreamble(bw);
			// Each line is "Key: value", for example "AddBundleChanges: 3". The keys must match
			// the names read in parse.
			bw.write(REMOVE_BUNDLE_CHANGES + ": " + removeBundleChanges);
			bw.newLine();
			bw.write(ADD_BUNDLE_CHANGES + ": " + addBundleChanges);
			bw.newLine();
			bw.flush();
			w.flush();
			bw.close();
			w.close();
		} catch (IOException ex) {
			if (bw != null) {
				try { bw.close(); } catch (IOException ex2) {}
			}
			if (w != null) {
				try { w.close(); } catch (IOException ex2) {}
			}
			throw ex;
		}
	}

	/**
	 * The number of bundles that have been removed since the previous
     * release.
	 */
	private int removeBundleChanges;

	/**
	 * The number of bundles that have been added since the previous
     * release.
	 */
	private int addBundleChanges;

	private static final String REMOVE_BUNDLE_CHANGES = "RemoveBundleChanges";
	private static final String ADD_BUNDLE_CHANGES = "AddBundleChanges";
}
