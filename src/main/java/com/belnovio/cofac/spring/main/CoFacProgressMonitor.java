/*
 * The callbacks a long job reports to: taskStarted once with the total, then worked with the
 * running count.
 */
package com.belnovio.cofac.spring.main;

/**
 * Receives the progress of a long job, such as building the Spring context at startup.
 */
public interface CoFacProgressMonitor {

	/**
	 * The job starts and will take totalWork units.
	 */
	void taskStarted(int totalWork);

	/**
	 * work units are done so far.
	 */
	void worked(int work);

	void done();

	/**
	 * isCanceled and setCanceled keep a cancel flag for the job and its monitor.
	 */
	boolean isCanceled();

	void setCanceled(boolean canceled);
}
