/*
 * Background job that imports received invoices from an ImportSource through the ImportHandler
 * service, writing progress and a summary to a text dialog. On first use it creates the owner's
 * shared CertificateDialog. When at least one invoice was imported, it queues a TableResetTask
 * through SwingInvoker so the owner's table is reset.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.core.ErrorMessages;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.services.ImportHandler;
import com.belnovio.cofac.services.egreso.importacion.ImportResult;
import com.belnovio.cofac.services.egreso.importacion.ImportSource;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CertificateDialog;

class ImportFacturasTask implements Runnable{

    final ReceivedCfdis owner;
    final ImportSource source;
    final TextDialog console;
    final boolean autoApply;
    
    ImportFacturasTask(ReceivedCfdis outer, ImportSource source, TextDialog updater, boolean autoApply){
        this.owner = outer;
        this.source = source;
        this.console =  updater;
        this.autoApply = autoApply;
    }
    
    @Override
    public void run(){
        try{
            // A brief pause comes before the work starts; an interrupt is only printed, and the
            // import still proceeds.
            Thread.sleep(500l);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        if(owner.certificateDialog == null){
            // The certificate path is read from the owner's settings under this key. The dialog is
            // stored on the owner, so later runs reuse it instead of building a new one.
            String path = owner.getSettings().getValue("__004__");
            owner.certificateDialog = new CertificateDialog(owner.getOwnerWindow(), path);
        }
        try{
            ImportHandler ih = (ImportHandler)owner.getService(ImportHandler.class);
            ImportResult result = ih.importFacturas(this.source, this.console, this.owner.certificateDialog, true, null, this.autoApply);
            if(result.getImported().size() > 0){
                // The reset is queued only when something was imported, so a run with zero
                // imported invoices leaves the table as it was.
                SwingInvoker.invoke(new TableResetTask(this));
            }
            console.appendText("-------------------------------------------------------------------------------------------------------------------");
            console.appendText("Total de facturas importadas: " + result.getTotal());
            console.appendText("Exitosamente: " + result.getExitosas());
            console.appendText("Erróneas: " + result.getErroneas());
        }catch(Exception e){
            console.appendText("ERROR: " + ErrorMessages.describe(e));
            return;
        }finally{
            // clearArea is called in every outcome, after either the summary lines or the error
            // line has been appended, including on the error path's return.
            console.clearArea();
        }
    }

}
