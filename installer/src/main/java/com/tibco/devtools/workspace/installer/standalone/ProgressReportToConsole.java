package com.tibco.devtools.workspace.installer.standalone;

/**
 * Prints progress to System.out, indenting the messages of each child report.
 */
public class ProgressReportToConsole implements ProgressReport {

	public ProgressReportToConsole() {
		this("");
	}

	private ProgressReportToConsole(String indent) {
		m_indent = indent;
	}

	public void message(String message) {
		System.out.println(m_indent + message);
	}

	public ProgressReport createChild(String message) {
		message(message);
		return new ProgressReportToConsole(m_indent + "  ");
	}

	private String m_indent;
}
