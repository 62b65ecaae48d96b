/*
 * Logging contract: messages at levels ALWAYS (-1) through INFO (2), with paired indent push and
 * pop calls.
 */
package com.tibco.devtools.common;

public interface LogWrapper {
	static int ALWAYS = -1;
	static int ERROR = 0;
	static int WARNING = 1;
	static int INFO = 2;

	public void add(Object message);
	public void log(int level, Object message);
	public void log(Object message);
	public void log(int level);
	public void log();
	public void pushIndent();
	public void popIndent();
}
