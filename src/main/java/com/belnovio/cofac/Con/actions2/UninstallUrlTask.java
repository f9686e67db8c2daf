/*
 * Runnable that pauses half a second and then imports employment-subsidy data through
 * CofacCatalogSync.importSubsidioEmpleo, using the owner page's services, the type passed in as
 * index and the progress dialog. On success it queues a PanelResetTask through SwingInvoker. The
 * finally hides the progress dialog even when the import throws.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.util2.CofacCatalogSync;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;

class UninstallUrlTask implements Runnable {

    final SubsidyTablePage owner;
    final int index;
    final ProgressDialog progressDialog;
    UninstallUrlTask(SubsidyTablePage aOwner, int aType, ProgressDialog aProgressDialog) {
        owner = aOwner;
        index = aType;
        progressDialog = aProgressDialog;
    }

    @Override
    public void run() {
        try { Thread.sleep(500); } catch(InterruptedException e1) {;}
        try {
            CofacCatalogSync.importSubsidioEmpleo(owner.getCompanyService(),
                owner.getAppService(), index, progressDialog);
            SwingInvoker.runLater(new PanelResetTask(this));
        }
        finally {
            progressDialog.hideProgress();
        }
    }

}
