/*
 * Background job that turns each pending payroll import into a stamped CFDI and logs its progress
 * to a text-area dialog. For every receipt it first creates the voucher through the panel's record
 * service when no income id exists yet, then stamps it when no XML id exists yet. Receipts already
 * carrying those ids are therefore skipped, so a rerun resumes where an earlier run stopped. Each
 * newly stamped receipt is queued back to the UI, and on exit the dialog is allowed to close and
 * the panel's running flag is cleared under its lock.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.nominas.support.ReciboImportacion;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SwingInvoker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class NominaStampingTask implements Runnable {
    final TextAreaDialog logger;
    final List importaciones; // de tipo List<ReciboImportacion>
    final PayrollImportPanel owner;

    NominaStampingTask(PayrollImportPanel owner, TextAreaDialog logger, List importaciones) {
        this.owner            = owner;
        this.logger           = logger;
        this.importaciones    = importaciones;
    }

    @Override
    public void run() {

        try{
            // A short pause before the first log line; an interruption here is only printed, and
            // processing continues.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            logger.onMessage("Iniciando timbrado de los recibos de n\u00f3mina...");
            logger.onMessage("-------------------------------------------------------------------------------");
            // The size is read once, so the loop covers the list as it stood at start; progress
            // numbering starts at 1, so the first of three receipts logs "1 de 3".
            final int max = importaciones.size();

            try {
                // The whole loop sits inside this try, so the first exception on any receipt stops
                // all remaining ones, while receipts already processed keep the ids written onto
                // them.
                for(int i = 0; i < max; i++) {
                    final var importacion = (ReciboImportacion)importaciones.get(i);

                    // An income id of 0 means no voucher exists yet; a nonzero id skips creation
                    // and goes straight to the stamping check.
                    if(importacion.getIngresoId() == 0){
                        logger.onMessage(
                                (i + 1) + " de " + max + ". Creando recibo de n\u00f3mina para: " + (importacion.getNombre())
                            );

                        // Overtime is optional: each non-null entry is tagged "Dobles" or
                        // "Triples" on the receipt's own object before being added, so a receipt
                        // with only triple hours yields a one-element list.
                        final List horasExtra = new ArrayList<>();
                        if(importacion.getHorasExtrasDobles() != null) {
                            importacion.getHorasExtrasDobles().setTipo("Dobles");
                            horasExtra.add(importacion.getHorasExtrasDobles());
                        }
                        if(importacion.getHorasExtrasTriples() != null) {
                            importacion.getHorasExtrasTriples().setTipo("Triples");
                            horasExtra.add(importacion.getHorasExtrasTriples());
                        }

                        // The current time is passed as the date argument rather than any date
                        // carried by the import.
                        Object[] comprobante = owner.getRecordService().buildNominaCfdi(
                                importacion.getPersonaId(),
                                importacion.getSerie(),
                                new Date(),
                                importacion.getLugarTrabajo(),
                                importacion.getSubtotal(),
                                importacion.getDescuento(),
                                importacion.getTotal(),
                                importacion.getNomina(),
                                importacion.getPercepciones(),
                                importacion.getDeducciones(),
                                importacion.getIncapacidades(),
                                horasExtra,
                                importacion.getMetadatos(),
                                importacion.getCompensacion()
                            );
                        // The result array is read by position: slot 0 is a Number taken as the
                        // new income id, slot 2 a String folio, and slot 1 is not used here.
                        final int ingresoId = ((Number)comprobante[0]).intValue();
                        final String folio = (String)comprobante[2];

                        importacion.setIngresoId(ingresoId);
                        importacion.setIngresoModalidad("CFDI 4.0");
                        importacion.setIngresoFolio(folio);
                    }
                    // This runs for every receipt after the creation step, so a voucher created
                    // just above is stamped in the same pass when its XML id is still 0; a nonzero
                    // XML id only logs that it was already stamped.
                    if(importacion.getIngresoXmlId() == 0) {
                        logger.onMessage("Timbrando el recibo de n\u00f3mina...");

                        CrearXmlCfdi creado = owner.getRecordService().generarXmlCfdi(
                            importacion.getIngresoId()
                            );

                        importacion.setIngresoXmlId(creado.getXmlId());
                        importacion.setIngresoUuid(creado.getUuid());
                        logger.onMessage("Comprobante timbrado satisfactoriamente con el UUID: " + creado.getUuid());
                        // The updated receipt is queued through SwingInvoker.invokeLater inside a
                        // PojoUpdateTask; receipts that were already stamped are not queued.
                        SwingInvoker.invokeLater(new PojoUpdateTask(this, importacion));

                    } else {
                        logger.onMessage("El comprobante ya fue timbrado");
                    }
                }
            } catch(Exception e){
                // Errors are printed and logged with a separator; the inner finally then logs
                // completion and enables closing whether or not the loop finished.
                e.printStackTrace();
                logger.onMessage(
                    "ERROR: " + CatalogConstants.errorMessage(e)
                );
                logger.onMessage("---------------------------------------------------------------");
            } finally {
                logger.onMessage("Timbrado terminado");
                logger.enableClose();
            }
        } catch(Exception e){
            e.printStackTrace();
            logger.onMessage("Error: " + CatalogConstants.errorMessage(e));
        } finally {
            logger.enableClose();
            // Clearing running under owner.lock makes the change visible to threads that read the
            // flag under the same lock, and it happens even when the outer catch fires.
            synchronized(owner.lock){
                owner.running = false;
            }
        }
    } // fin del timbrado

}
