/*
 * Swing runnable that shows the progress dialog with the updater-checking message. UpdateTask2
 * queues it and then waits for the dialog to appear.
 */
package com.belnovio.cofac.tasks;

import com.belnovio.cofac.main.ui.dialogs.ProgressDialog;

class UpdateStatusRunnable implements Runnable {
	final ProgressDialog dialog;
	final UpdateTask2 task;
	
	UpdateStatusRunnable(UpdateTask2 task, ProgressDialog progress) {
		this.task = task;
		this.dialog = progress;
	}
	public void run() {
		this.dialog.showProgress("Actualizador", "Verificando el actualizador");
	}
}
