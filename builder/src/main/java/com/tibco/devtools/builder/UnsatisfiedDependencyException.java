package com.tibco.devtools.builder;

/**
 * Thrown when an import of a bundle is not resolved, so its classpath cannot be computed.
 */
public class UnsatisfiedDependencyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnsatisfiedDependencyException(String message) {
		super(message);
	}
}
