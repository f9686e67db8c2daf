/*
 * Scheduled update check that asks for confirmation on the Swing thread when an update is found.
 * On acceptance it shows a modal progress dialog and applies the update on a daemon thread.
 */
package com.belnovio.cofac.tasks;

import com.belnovio.cofac.accounting2.AsyncValueTask;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.scheduler.UpdateService;
import com.belnovio.cofac.config.PeriodoNominaService;
import com.belnovio.cofac.main.ui.dialogs.ProgressDialog;
import com.belnovio.cofac.main.MainFrame;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.springframework.beans.factory.annotation.Autowired;

public class UpdateTask2 extends Task {
	@Autowired
	private UpdateService updateChecker; 
	MainFrame updateInfo;
	/**
	 * Set once an update is found, so later runs return at once. It is cleared here only when the
	 * confirmation result is not 0.
	 */
	private boolean running;
	
	public void setUpdateInfo(MainFrame updateInfo) {
		this.updateInfo = updateInfo;
	}

	@Override
	public boolean canBeStopped() {
		return true;
	}

	@Override
	public void execute(TaskExecutionContext arg0) {
		try {
			if(running) {
				return;
			}
			PeriodoNominaService update = updateChecker.findUpdate(null);
			if(update != null) {
				running = true;
				AsyncValueTask confirm;
				SwingInvoker.invokeAndWait(confirm = new UpdateConfirmation(this));
				// A result of 0 proceeds with the update, and any other value declines it.
				if((Integer)confirm.getResult() == 0) {
					ProgressDialog progress = new ProgressDialog(this.updateInfo);
					progress.setModal(true);
					SwingInvoker.invokeLater(new UpdateStatusRunnable(this, progress));
					
					try {
						// The modal dialog is shown later on the Swing thread, so this thread
						// pauses, then spins until the dialog is visible before handing it to
						// applyUpdate.
						Thread.sleep(500);
					} catch (InterruptedException e) { }
					while(progress.isVisible() == false) {
						//esperar a que se active el dialogo
					}
					Thread t;
					(t = new Thread(() -> {
						updateChecker.applyUpdate(progress, update, updateInfo);
					})).setName("UpdateTaskAplicar");
					t.setDaemon(true);
					t.start();
				} else {
					this.running = false;
				}
			}
		}catch(Exception gral) {
			gral.printStackTrace();
		}
	}
}
