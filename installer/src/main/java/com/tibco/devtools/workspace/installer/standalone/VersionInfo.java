package com.tibco.devtools.workspace.installer.standalone;

/**
 * A version in the Eclipse form MAJOR.MINOR.PATCH[.QUALIFIER], ordered as Eclipse orders
 * them: numerically on the three numbers, then on the qualifier as a string, with an empty
 * qualifier lowest.
 */
public class VersionInfo implements Comparable<VersionInfo> {

	/** Above every other version: the top of an open range. */
	public static final VersionInfo UNBOUNDED = new VersionInfo(Integer.MAX_VALUE,
			Integer.MAX_VALUE, Integer.MAX_VALUE, "");

	public VersionInfo(int major, int minor, int patch, String qualifier) {
		m_major = major;
		m_minor = minor;
		m_patch = patch;
		m_qualifier = (qualifier != null) ? qualifier : "";
	}

	/**
	 * Parses a version string such as "1.2", "1.2.3" or "1.2.3.v20070101"; missing numbers are 0.
	 * @param version : the string to parse.
	 * @return the version.
	 * @throws IllegalArgumentException if a number is not a number.
	 */
	public static VersionInfo parseVersion(String version) {
		String[] parts = version.trim().split("\\.", 4);
		int[] numbers = new int[3];
		try {
			for (int idx = 0; idx < 3 && idx < parts.length; idx++) {
				numbers[idx] = Integer.parseInt(parts[idx]);
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid version " + version, e);
		}
		return new VersionInfo(numbers[0], numbers[1], numbers[2], parts.length > 3 ? parts[3] : "");
	}

	public int getMajorVersion() { return m_major; }

	public int getMinorVersion() { return m_minor; }

	public int getPatchVersion() { return m_patch; }

	public VersionInfo nextMajor() {
		return (this == UNBOUNDED) ? this : new VersionInfo(m_major + 1, 0, 0, "");
	}

	public VersionInfo nextMinor() {
		return (this == UNBOUNDED) ? this : new VersionInfo(m_major, m_minor + 1, 0, "");
	}

	public VersionInfo nextPatch() {
		return (this == UNBOUNDED) ? this : new VersionInfo(m_major, m_minor, m_patch + 1, "");
	}

	public int compareTo(VersionInfo other) {
		int result = Integer.compare(m_major, other.m_major);
		if (result == 0) {
			result = Integer.compare(m_minor, other.m_minor);
		}
		if (result == 0) {
			result = Integer.compare(m_patch, other.m_patch);
		}
		if (result == 0) {
			result = m_qualifier.compareTo(other.m_qualifier);
		}
		return result;
	}

	public boolean equals(Object obj) {
		return (obj instanceof VersionInfo) && compareTo((VersionInfo) obj) == 0;
	}

	public int hashCode() {
		return ((m_major * 31 + m_minor) * 31 + m_patch) * 31 + m_qualifier.hashCode();
	}

	/**
	 * @return exactly MAJOR.MINOR.PATCH[.QUALIFIER], as used in file names.
	 */
	public String toString() {
		String result = m_major + "." + m_minor + "." + m_patch;
		return (m_qualifier.length() > 0) ? result + "." + m_qualifier : result;
	}

	private final int m_major;
	private final int m_minor;
	private final int m_patch;
	private final String m_qualifier;
}
