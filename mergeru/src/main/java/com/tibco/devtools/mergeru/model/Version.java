package com.tibco.devtools.mergeru.model;

/**
 * A bundle or feature version "major.minor.micro.qualifier", ordered as OSGi orders it: the three
 * numbers, then the qualifier as a string. Missing parts are 0 and an empty qualifier.
 */
public class Version implements Comparable<Version> {
	private final int[] numbers = new int[3];
	private final String qualifier;

	private Version(String version) {
		String[] parts = version.trim().split("\\.", 4);
		for (int i = 0; i < 3 && i < parts.length; i++) {
			numbers[i] = Integer.parseInt(parts[i]);
		}
		qualifier = parts.length > 3 ? parts[3] : "";
	}

	/**
	 * A null or empty version, e.g. an import without a version attribute, gives 0.0.0.
	 */
	public static Version create(String version) {
		return new Version(version == null || version.trim().length() == 0 ? "0" : version);
	}

	public int compareTo(Version o) {
		for (int i = 0; i < 3; i++) {
			if (numbers[i] != o.numbers[i]) {
				return numbers[i] < o.numbers[i] ? -1 : 1;
			}
		}
		return qualifier.compareTo(o.qualifier);
	}
}
