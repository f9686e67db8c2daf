/*
 * Runnable that pauses half a second and then imports minimum-wage data through
 * CofacCatalogSync.importSalarioMinimo, using the owner page's services, the stored index and the
 * progress dialog. On success it queues a TableResetTask through SwingInvoker. The progress dialog
 * is hidden whether the import succeeds or throws.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.util2.CofacCatalogSync;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;

class InstallUrlTask implements Runnable {

    final MinimumWageTablePage owner;
    final int index;
    final ProgressDialog progressDialog;
    InstallUrlTask(MinimumWageTablePage __owner, int __index, ProgressDialog __progressDialog) {
        this.owner = __owner;
        this.index = __index;
        this.progressDialog = __progressDialog;
    }

    @Override
    public void run() {
        // An interrupt only ends the pause early; the import still runs.
        try { Thread.sleep(500); } catch (InterruptedException e) {;}

        try {
            CofacCatalogSync.importSalarioMinimo(owner.getCompanyService(), owner.getAppService(),
                index, progressDialog);
            SwingInvoker.runLater(new TableResetTask(this));
        }
        finally {
            progressDialog.hideProgress();
        }
    }
}
