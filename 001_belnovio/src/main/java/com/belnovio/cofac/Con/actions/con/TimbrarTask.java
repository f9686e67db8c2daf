package com.belnovio.cofac.sales.con;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CalculoTask;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Clase que implementa el Runnable para el timbrado de un comprobante
 */
class InvoiceStampTask2 implements Runnable {
    
    final ServiceOrderPanel owner;
    final TextDialog log;
    final IngresoDto income;
    final int stampMode;
    final OrdenServicioDto serviceOrder;
    
    InvoiceStampTask2(ServiceOrderPanel parent, TextDialog txtDialog, IngresoDto ingresoDto, int stampingMode, OrdenServicioDto sDto) {
        owner = parent;
        log = txtDialog;
        income = ingresoDto;
        stampMode = stampingMode;
        serviceOrder = sDto;
    }
    
    @Override
    public void run() {

        // Waits half a second before the first log line. An interrupt is only printed, and
        // stamping still goes ahead.
        try {
           Thread.sleep(500);
        } catch(InterruptedException ex) {
           ex.printStackTrace();
        }
        
        // Declared outside the try so that the finally block can release whichever of the two was
        // opened.
        String sessionId = null;
        SatPasswordConnection connection = null;
        try {
            log.appendText("Timbrando comprobante para: " + income.getPersonaNombre() + "...");
            
           // Only stamp mode 1 opens a SAT session. Other modes call stamp with a null session id.
           if(stampMode == 1) {
              if(null == sessionId) {
                 // Any modality other than exactly "CFDI 3.3" is logged as 4.0.
                 if("CFDI 3.3".equals(income.getModalidad())) {
                    log.appendText("Conectando 3.3...");
                 } else {
                    log.appendText("Conectando 4.0...");
                 }
                 sessionId = AppHelpers.CfdiSatHelper.resolveSessionId(owner.getSatService(), log, income.getModalidad());
              }
           }
           log.appendText("Folio: " + AppHelpers.CurrencyUtils.formatFolio(income));
           Object[] status = null;
           // Any SatGeneralError from stamp is taken to mean the invoice was already stamped.
           // Recovery then looks for it to download or import it.
           try {
              status = owner.getSatService().stamp(income.getId(), sessionId);
           } catch(SatGeneralError ex) {
              log.appendText("El comprobante ya fué timbrado, buscando para su descarga...");
              
              // The password connection is opened once, on demand, and is closed in the finally
              // block.
              if(null == connection) {
                 String pass = StringUtils.trimToNull(owner.getCfdiService().getParam("__004__"));
                 // Selects 4.0 only when the modality equals "CFDI 4.0".
                 connection = AppHelpers.CfdiSatHelper.createConnection(owner.getCfdiService(), log, pass, "CFDI 4.0".equals(income.getModalidad()));
                 connection.login();
              }
              
              // The stamped CFDI is looked up by receiver RFC, issue date and total.
              CfdiRecord registroCfdi = connection.find(income.getPersonaRfc(),
                                                        income.getFechaExpedicion(), 
                                                        income.getTotal() );
              if(null != registroCfdi) {
                 // A CFDI that was added independently aborts the run through the outer catch
                 // instead of being imported.
                 if(owner.getCfdiService().isIndependent(registroCfdi.getUuid())) {
                    throw new RuntimeException("El CFDI con UUID " + registroCfdi.getUuid() +
                            " fue agregado de manera independiente, por favor elimine este CFDI");
                 }
                 log.appendText("Comprobante encontrado, descargando e importando...");
                 byte[] datos = connection.download(registroCfdi);
                 status = owner.getSatService().importXml(income.getId(), datos);
              } else {
                 /*
                 * Se necesita realizar una selección manual, bloquearse con un di-log
                 * para dicha selección.
                 */
                 log.appendText("No se encontró el comprobante en la página del SAT, "
                         + "seleccionolo manualmente");
                 final CalculoTask dialog = new CalculoTask(owner.getOwnerWindow());
                 // invokeAndWait blocks this worker thread until the dialog has been handled on
                 // the event dispatch thread.
                 AppHelpers.SwingInvoker.invokeAndWait(new ManualSelectionTask2(this, dialog));
                 // Si no fué cancelado el diálogo entonces se puede ahora recoger el archivo
                 // seleccionado e importar el comprobante.
                 if(!dialog.isCancelled()) {
                    byte[] datos = FileUtils.readFileToByteArray(dialog.getSelectedFile());
                    status = owner.getSatService().importXml(income.getId(), datos);
                 }

              }
           }
           
           if(null == status) {
              log.appendText("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
           }
           
           // status carries the file id at index 0 as any Number, and the UUID at index 1.
           int idArchivo = ((Number)status[0]).intValue();
           String uuid = status[1].toString();
           serviceOrder.setIngresoXmlId(idArchivo);
           serviceOrder.setIngresoUuid(uuid);

           log.appendText("Comprobante timbrado satisfactoriamente con el UUID: " + uuid);
        } catch(Exception ex) {
            ex.printStackTrace();
            log.appendText("ERROR: " + AppHelpers.MonthNames.describe(ex));
            log.appendText("---------------------------------------------------------------");
        } finally {
            // Release failures are ignored so that cleanup and the final UI update always run.
            if(null != sessionId) {
               try {
                  log.appendText("Deconectando...");
                  owner.getSatService().disconnect(sessionId);
               } catch(Exception xe) { /*No hay acción*/ }
            }
            if(null != connection) {
               try {
                  connection.close();
               } catch(Exception xe) { /*No hay acción*/ }
            }
            log.appendText("Timbrado terminado");
            log.clearArea();
            
            // Runs on the event dispatch thread after the log is cleared, whether stamping
            // succeeded or failed.
            AppHelpers.SwingInvoker.invokeAndWait(new PojoUpdateTask(this));
        }
    }
}
