package com.tibco.devtools.workspace.installer;

/**
 * A failure whose reason has already been reported to the user.
 */
public class InternalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InternalException(String message) {
		super(message);
	}
}
