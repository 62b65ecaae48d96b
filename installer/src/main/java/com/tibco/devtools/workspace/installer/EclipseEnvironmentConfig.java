package com.tibco.devtools.workspace.installer;

import java.io.File;

/**
 * The configuration of an Eclipse environment.
 * 
 */
public class EclipseEnvironmentConfig {

	private File m_eclipseLocation;
	private File m_additionalExtensionLocation;
	
	/**
	 * @param eclipseLocation the location of the eclipse install.
	 * @param extensionLocation the additional extension location.
	 */
	public EclipseEnvironmentConfig(File eclipseLocation, File extensionLocation) {
		m_eclipseLocation = eclipseLocation;
		m_additionalExtensionLocation = extensionLocation;
	}

	/**
	 * @param eclipseLocation the m_eclipseLocation to set
	 */
	public void setEclipseLocation(File eclipseLocation) {
		m_eclipseLocation = eclipseLocation;
	}

	/**
	 * @return the m_eclipseLocation
	 */
	public File getEclipseLocation() {
		return m_eclipseLocation;
	}

	/**
	 * @param additionalExtensionLocation the m_additionalExtensionLocation to set
	 */
	public void setAdditionalExtensionLocation(File additionalExtensionLocation) {
		m_additionalExtensionLocation = additionalExtensionLocation;
	}

	/**
	 * @return the m_additionalExtensionLocation
	 */
	public File getAdditionalExtensionLocation() {
		return m_additionalExtensionLocation;
	}
}
