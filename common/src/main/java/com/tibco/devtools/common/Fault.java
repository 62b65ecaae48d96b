package com.tibco.devtools.common;

/**
 * Unchecked, so callers are not forced to catch it, and the throws clauses naming it are
 * documentation only.
 */
public class Fault extends RuntimeException {

	/**
	 * Employed by commands to indicate that
	 * something failed.
	 */

	
	public Fault(String message) {
		super(message);
	}

	
	public Fault(Throwable t) {
		super(t);
	}


	public Fault(Throwable t, String message) {
		super(message, t);
	}

	
	private static final long serialVersionUID = -58035948445216182L;

}
