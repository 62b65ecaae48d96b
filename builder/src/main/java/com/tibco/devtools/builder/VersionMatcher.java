package com.tibco.devtools.builder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Version;

/**
 * Finds the previous build number of a feature version among SCM tags.
 */
public class VersionMatcher {

	/**
	 * Tags are separated by commas or whitespace, a trailing slash is ignored (as in a tags folder
	 * listing). A tag featureId_M.m.u.NNN names build NNN of version M.m.u, whatever the qualifier
	 * of the given version.
	 * 
	 * @return the highest build number tagged for the feature at that version, 0 if none.
	 */
	public static int getBuildNumber(String featureId, Version version, String tags, boolean verbose) {
		Pattern pattern = Pattern.compile(Pattern.quote(featureId + '_' + BuilderUtils.getMajorsOnly(version)) + "\\.(\\d+)/?");
		int buildNumber = 0;
		for (String tag : tags.trim().split("[,\\s]+")) {
			Matcher matcher = pattern.matcher(tag);
			if (matcher.matches()) {
				if (verbose)
					System.out.println("Tag " + tag + " matches " + featureId + ' ' + version);
				buildNumber = Math.max(buildNumber, Integer.parseInt(matcher.group(1)));
			}
		}
		return buildNumber;
	}
}
