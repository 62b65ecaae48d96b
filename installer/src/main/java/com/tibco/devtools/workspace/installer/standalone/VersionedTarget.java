package com.tibco.devtools.workspace.installer.standalone;

/**
 * A feature (or plug-in) identifier with a version.  Two targets are equal when identifier
 * and version are; the reference source (where it was found) plays no part.
 */
public class VersionedTarget {

	public VersionedTarget(String targetId, VersionInfo version) {
		m_targetId = targetId;
		m_version = version;
	}

	public String getTargetId() { return m_targetId; }

	public VersionInfo getVersion() { return m_version; }

	public void setReferenceSource(String referenceSource) { m_referenceSource = referenceSource; }

	public String getReferenceSource() { return m_referenceSource; }

	public boolean equals(Object obj) {
		if (!(obj instanceof VersionedTarget)) {
			return false;
		}
		VersionedTarget other = (VersionedTarget) obj;
		return m_targetId.equals(other.m_targetId) && m_version.equals(other.m_version);
	}

	public int hashCode() {
		return m_targetId.hashCode() * 31 + m_version.hashCode();
	}

	/**
	 * @return id_version, as Eclipse names the folders of features and plug-ins.
	 */
	public String toString() {
		return m_targetId + "_" + m_version.toString();
	}

	private String m_targetId;
	private VersionInfo m_version;
	private String m_referenceSource;
}
