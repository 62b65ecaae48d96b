package com.tibco.devtools.workspace.installer.standalone;

import java.util.Locale;

/**
 * The operating system, window system and architecture of a platform, named as Eclipse
 * names them (e.g. linux, gtk, x86_64).
 */
public class TargetPlatformData {

	public TargetPlatformData(String os, String windowSystem, String arch) {
		m_os = os;
		m_windowSystem = windowSystem;
		m_arch = arch;
	}

	/**
	 * @return the platform of this JVM, from the os.name and os.arch properties.
	 */
	public static TargetPlatformData getCurrentTargetPlatform() {
		String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
		String os;
		String ws;
		if (osName.startsWith("windows")) {
			os = "win32";
			ws = "win32";
		} else if (osName.startsWith("mac")) {
			os = "macosx";
			ws = "carbon";
		} else if (osName.startsWith("sunos") || osName.startsWith("solaris")) {
			os = "solaris";
			ws = "gtk";
		} else if (osName.startsWith("aix")) {
			os = "aix";
			ws = "motif";
		} else if (osName.startsWith("hp")) {
			os = "hpux";
			ws = "motif";
		} else {
			os = osName.replace(" ", "");
			ws = "gtk";
		}
		String arch = System.getProperty("os.arch");
		if (arch.equals("amd64")) {
			arch = "x86_64";
		} else if (arch.matches("i[3-6]86")) {
			arch = "x86";
		}
		return new TargetPlatformData(os, ws, arch);
	}

	public String getOS() { return m_os; }

	public String getWindowSystem() { return m_windowSystem; }

	public String getArch() { return m_arch; }

	/**
	 * @return os-ws-arch, e.g. linux-gtk-x86_64: the platform part of an Eclipse download's name.
	 */
	public String toString() {
		return m_os + "-" + m_windowSystem + "-" + m_arch;
	}

	private String m_os;
	private String m_windowSystem;
	private String m_arch;
}
