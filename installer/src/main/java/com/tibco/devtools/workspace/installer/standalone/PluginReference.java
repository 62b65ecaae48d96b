package com.tibco.devtools.workspace.installer.standalone;

/**
 * A plug-in listed by a feature, with the platform filters that select it (null or empty
 * means any) and whether it is installed unpacked.
 */
public class PluginReference extends VersionedTarget {

	public PluginReference(String targetId, VersionInfo version, String os, String arch,
			String windowSystem, boolean isMeantToUnpack) {
		super(targetId, version);
		m_os = os;
		m_arch = arch;
		m_windowSystem = windowSystem;
		m_isMeantToUnpack = isMeantToUnpack;
	}

	public String getOs() { return m_os; }

	public String getArch() { return m_arch; }

	public String getWindowSystem() { return m_windowSystem; }

	public boolean isMeantToUnpack() { return m_isMeantToUnpack; }

	private String m_os;
	private String m_arch;
	private String m_windowSystem;
	private boolean m_isMeantToUnpack;
}
