/*
 * Implements Eclipse's IProgressMonitor by printing task names, subtask names and percentage
 * steps. beginTask resets the counters and must come before work is reported; worked passes to
 * internalWorked, which adds up work and prints a percentage rounded down to a multiple of the
 * step once it moves at least one step past the last one printed.
 */
package com.tibco.devtools.workspace.installer;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reports progress to System.out each time another percentJump percent of the work is done.
 */
public class InstallProgressMonitor implements IProgressMonitor {

	public InstallProgressMonitor(int percentJump) {
		m_percentJump = percentJump;
	}

	public void beginTask(String name, int totalWork) {
		m_totalWork = totalWork;
		m_worked = 0;
		m_reportedPercent = 0;
		System.out.println(name);
	}

	public void done() {
		System.out.println("Done.");
	}

	/**
	 * Synchronized so concurrent updates to the work count and last printed percent do not
	 * interleave.
	 */
	public synchronized void internalWorked(double work) {
		m_worked += work;
		// With zero or negative total work, work is counted but nothing is printed.
		if (m_totalWork > 0) {
			int percent = (int) (m_worked * 100 / m_totalWork);
			if (percent >= m_reportedPercent + m_percentJump) {
				// Example: step 10, total 200, worked 47 gives 23 percent; 23 >= 0 + 10, so 20% is
				// printed and the next print needs 30. A jump to 55 prints 50% and skips 30 and
				// 40.
				m_reportedPercent = percent - percent % m_percentJump;
				System.out.println(m_reportedPercent + "%");
			}
		}
	}

	public boolean isCanceled() {
		return m_canceled;
	}

	public void setCanceled(boolean value) {
		m_canceled = value;
	}

	public void setTaskName(String name) {
		System.out.println(name);
	}

	public void subTask(String name) {
		if (name != null && name.length() > 0) {
			System.out.println("  " + name);
		}
	}

	public void worked(int work) {
		internalWorked(work);
	}

	private int m_percentJump;
	private int m_totalWork;
	private double m_worked;
	private int m_reportedPercent;
	private boolean m_canceled;
}
