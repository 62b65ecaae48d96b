package com.tibco.devtools.builder.deprecated;

/**
 * To be thrown when a specific extension library cannot be found in a selected composite jar.
 * 
 */
public class MissingExtensionLocation extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The message passes straight to RuntimeException. Being unchecked, callers need not declare
	 * it.
	 */
	public MissingExtensionLocation(String message) {
		super(message);
	}
}
