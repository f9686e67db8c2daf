/*
 * Menu action that checks for program updates. It starts a daemon thread running
 * UpdateInstallRunnable with a new progress dialog and the ReportFactory bean, then sets the
 * dialog's title and messages on the calling thread.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.facade2.ReportFactory;
import com.belnovio.cofac.ui2.MainFrame;

import org.springframework.context.ApplicationContext;

public class UpdateCheckAction extends MenuAction {

    public UpdateCheckAction(ApplicationContext context, MainFrame screenManager, String label) {
        super(context, screenManager, label, null);

    }

    @Override
    public void execute() {
        ProgressDialog progressDialog = new ProgressDialog(screenManager);
        ReportFactory reportFactory = context.getBean(ReportFactory.class);
        Thread updateThread = new Thread(new UpdateInstallRunnable(this, progressDialog, reportFactory));
        // Daemon status lets the JVM exit even while a check is still running.
        updateThread.setDaemon(true);
        updateThread.setName("BuscarActualizacionesThread");
        updateThread.start();
        progressDialog.updateTitleAndMessages("Buscar Actualizaciones", "CoFac");
    }

}
