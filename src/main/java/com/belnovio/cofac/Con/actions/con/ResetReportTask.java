/*
 * Queued after a successful purge to reset the stock report panel.
 */
package com.belnovio.cofac.Con.actions.con;

class ResetReportTask implements Runnable {
	final AbcAnalysisTask task;
	ResetReportTask(AbcAnalysisTask t)
	{
		task=t;
	}
	@Override
	public void run() {
		task.report.reset();
	}

}
