package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.Con.dialogs2.LicenseDialog;
import com.belnovio.cofac.update.UpdateBase;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SwingInvoker;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.support.AbstractApplicationContext;

/**
 * Controla el registro de la Licencia.
 */
class RegisterLicenceTask implements Runnable {
    // <editor-fold defaultstate="collapsed" desc="Fields">
    final AboutPanel owner;
    final LicenseDialog licence;
    final TextAreaDialog progress;
    // </editor-fold>

    RegisterLicenceTask(AboutPanel owner, LicenseDialog licence,
                               TextAreaDialog progress) {
        this.owner = owner;
        this.licence = licence;
        this.progress = progress;
    }

    @Override
    public void run() {
        // 500 ms pause so the progress dialog is visible before work starts; an interruption is
        // only printed, and the task carries on.
        try {
            // Damos tiempo para que inicie el dialogo progreso
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            // Aplicamos el código de activación.
            owner.getBean(UpdateBase.class).applyResult(licence.getCode(), progress);

            // Cerramos el dialogo de progreso
            SwingInvoker.runOnEdt(new HideDialogTask(this));

            // Si solicitamos salir de la aplicación, la cerramos
            Map<String, Object> parameters = new HashMap<>();
            // The map is read right after runOnEdt returns. Exiting depends on the dialog task
            // having stored "result" by then.
            SwingInvoker.runOnEdt(new LicenseDialogTask(this, parameters));
            if (parameters.containsKey("result")) {
                ((AbstractApplicationContext) owner.getApplicationContext()).close();
                System.exit(0);
            }
        } catch (Exception ex) {
            // On any failure the error goes to the progress dialog and the application keeps
            // running.
            progress.onMessage(CatalogConstants.errorMessage(ex));
            progress.enableClose();
        }
    }
}
