/*
 * Cron4j task that checks two stored settings and shows a backup message on the Swing thread,
 * waiting for it to close. It shows BackupWarningDialog when the first setting is absent. It shows
 * BackupWarningRunnable when that setting exists and the second one starts with C.
 */
package com.belnovio.cofac.pdvimport;

import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util2.SwingInvoker;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.springframework.beans.factory.annotation.Autowired;

public class BackupSetupTask extends Task {
    @Autowired
    private DataAccess settings;

    @Override
    public boolean canBeStopped() {
        return true;
    }

    @Override
    public void execute(TaskExecutionContext context) {
        boolean advertir = settings.existsByName("__1100__");
        String unidad = settings.findNameToken("__1101__");

        // The drive letter is only examined when the first setting exists, and the comparison
        // ignores case.
        if (advertir && unidad.toUpperCase().charAt(0) != 'C')
            return;

        if (!advertir) {
            SwingInvoker.runAndWait(new BackupWarningDialog(this));
        } else {
            SwingInvoker.runAndWait(new BackupWarningRunnable(this));
        }
    }
}
