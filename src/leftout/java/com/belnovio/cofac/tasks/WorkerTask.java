/*
 * Refreshes the application settings on each scheduled run and prints any error, so the schedule
 * keeps going.
 */
package com.belnovio.cofac.tasks;

import com.belnovio.cofac.report.ConfigService;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.springframework.beans.factory.annotation.Autowired;

public class WorkerTask extends Task {
    @Autowired
    private ConfigService worker;

    public WorkerTask() {
        super();
    }

    public boolean canBeStopped() {
        return true;
    }

    public void execute(TaskExecutionContext tec) {
        // Locking on the instance makes overlapping runs wait for each other instead of refreshing
        // at the same time.
        synchronized (this) {
            try {
                worker.refreshSettings();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
