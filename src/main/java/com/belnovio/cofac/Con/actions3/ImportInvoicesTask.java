/*
 * Imports a bundle of invoice files through the DataSourceFactory bean and writes a summary of
 * total, successful and failed counts to the TextAreaDialog. When at least one expense comes back,
 * a ResetImportTask is handed to SwingInvoker.invokeLater so the owning panel is reset afterwards.
 * Any exception becomes an ERROR message in the dialog.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.facade2.DataSourceFactory;
import com.belnovio.cofac.report.data.FileBundleLoader;
import com.belnovio.cofac.report.data.ReportData;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SwingInvoker;

class ImportInvoicesTask implements Runnable {
    ImportInvoicesTask(ComprobantesRecibidosPanel owner1, FileBundleLoader importer, TextAreaDialog dialog, boolean force) {
        this.owner = owner1;
        this.importer = importer;
        this.dialog = dialog;
        this.force = force;
    }

    @Override
    public void run() {
        try {
            // Waits half a second first; an interrupt is only printed and the import still runs.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            final DataSourceFactory ds2 = this.owner.getBean(DataSourceFactory.class);
            final ReportData reportData = ds2.importInvoices(this.importer, this.dialog, null, this.force);
            // With zero expenses the panel is not reset, but the separator and counts below are
            // still printed.
            if (reportData.getExpenses().size() > 0) {
                SwingInvoker.invokeLater(new ResetImportTask(this));
            }
            this.dialog.onMessage("-------------------------------------------------------------------------------------------------------------------");
            this.dialog.onMessage("Total de facturas importadas: " + reportData.getTotalCount());
            this.dialog.onMessage("Exitosamente: " + reportData.getProcessedCount());
            this.dialog.onMessage("Erróneas: " + reportData.getErrorCount());
        } catch (Exception e2) {
            this.dialog.onMessage("ERROR: " + CatalogConstants.errorMessage(e2));
        } finally {
            // enableClose runs after success and failure alike.
            this.dialog.enableClose();
        }
    }

    final FileBundleLoader importer;
    final TextAreaDialog dialog;
    final boolean force;
    final ComprobantesRecibidosPanel owner;
}
