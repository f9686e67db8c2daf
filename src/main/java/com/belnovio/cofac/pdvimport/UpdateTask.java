/*
 * Checks for an application update on a schedule and, when a plan exists, asks the user on the
 * Swing thread whether to apply it. On acceptance it builds a modal progress dialog over the main
 * frame. It posts the dialog text to the Swing thread, waits until the dialog is visible, then
 * applies the plan on a daemon thread. setUpdateInfo supplies the frame used as owner and passed
 * to the apply step.
 */
package com.belnovio.cofac.pdvimport;

import com.belnovio.cofac.ui2.MainFrame;
import com.belnovio.cofac.facade2.ReportFactory;
import com.belnovio.cofac.checker.FileSyncPlan;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.ComputeTask;
import com.belnovio.cofac.util2.SwingInvoker;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.springframework.beans.factory.annotation.Autowired;

public class UpdateTask extends Task {
    @Autowired
    private ReportFactory updateService;
    MainFrame updateInfo;
    /**
     * Set once a plan is found; cleared only when the user declines. After acceptance nothing in
     * this class clears it, so later runs return immediately.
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
    public void execute(TaskExecutionContext context) {
        try {
            if (running) return;

            // A null plan means nothing to update, and the flag stays untouched.
            FileSyncPlan plan = updateService.createReport(null, "task");

            if (plan != null) {
                running = true;

                ComputeTask computeTask = new UpdateConfirmation(this);

                SwingInvoker.runAndWait(computeTask);

                // The confirmation result is read after runAndWait returns; 0 means apply.
                int choice = ((Integer) computeTask.getResult()).intValue();

                if (choice == 0) {
                    ProgressDialog progDialog = new ProgressDialog(updateInfo);

                    progDialog.setModal(true);

                    SwingInvoker.runLater(new UpdateStatusRunnable(this, progDialog));

                    try {
                        // Pause, then spin until the dialog reports visible, so the apply step
                        // starts only once the dialog is on screen.
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                    }

                    // Wait until the modal dialog has been shown
                    while (!progDialog.isVisible()) {
                    }

                    // Applied on a separate daemon thread so this task's thread returns while the
                    // modal dialog holds the UI, and the thread never keeps the JVM alive.
                    Thread thread = new Thread(() -> updateService.fillReport(progDialog, plan, updateInfo));

                    thread.setName("UpdateTaskAplicar");
                    thread.setDaemon(true);
                    thread.start();
                } else {
                    running = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
