/*
 * Runs on the Swing thread to hide the ABC task's progress dialog and then dispose it.
 */
package com.belnovio.cofac.Con.actions.con;

class CloseProgressTask implements Runnable {
	final AbcAnalysisTask task;
	CloseProgressTask(AbcAnalysisTask t)
	{
		task=t;
	}
	@Override
	public void run() {
		task.progressDialog.setVisible(false);
		task.progressDialog.dispose();
	}

}
