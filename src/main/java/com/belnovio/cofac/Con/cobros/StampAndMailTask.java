/*
 * Background job that stamps one income invoice through the record service and, if asked, mails
 * it, reporting each step to a progress dialog. Stamping runs first; if it fails, the error is
 * reported but the method goes on, and mailing is tried only when the invoice then has a UUID. The
 * mailing part hands two dialog tasks to SwingInvoker and waits for each: the first yields a
 * number, where -1 cancels, and the second shows a ContactDialog given an address, subject and
 * message. Both results then feed updateIngresoSeries.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ComputeTask;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Timbra un comprobante de ingreso y, opcionalmente, lo envia por correo
 */
class StampAndMailTask implements Runnable {
    /**
     * Progress window that receives every status line; each branch of run() ends by calling
     * enableClose on it.
     */
    final TextAreaDialog progress;
    final IngresoDto invoice;
    final boolean sendMail;
    final ReceivablesPanel owner;

    StampAndMailTask(ReceivablesPanel owner,
                     TextAreaDialog progress,
                     IngresoDto invoice,
                     boolean sendMail
    ) {
        this.owner = owner;
        this.progress = progress;
        this.invoice = invoice;
        this.sendMail = sendMail;
    }

    public void run() {
        try {
            // A half-second pause before the first message; an interrupt is only printed, and the
            // job carries on.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            progress.onMessage("Timbrando comprobante para: " + invoice.getPersonaNombre() + "...");
            progress.onMessage("Folio: " + CfdiReportUtils.ingresoLabel(invoice));
            final CrearXmlCfdi cfdi = owner.getRecordService().generarXmlCfdi(invoice.getId());
            // The UUID is recorded only on success; if generation throws, the invoice keeps
            // whatever UUID it had, and the mail check below reads that value.
            invoice.setUuid(cfdi.getUuid());
            progress.onMessage("Comprobante timbrado satisfactoriamente con el UUID: " + invoice.getUuid());
        } catch (Exception ex) {
            ex.printStackTrace();
            progress.onMessage("ERROR: " + CatalogConstants.errorMessage(ex));
            progress.onMessage("---------------------------------------------------------------");
        } finally {
            // Printed whether stamping succeeded or failed.
            progress.onMessage("Timbrado terminado");
        }
        if (sendMail) {
            if (null != invoice.getUuid()) {
                try {
                    progress.onMessage("Realizando envio por correo...");
                    ComputeTask<Integer> om = new GenerarFolioTask(this);
                    SwingInvoker.invokeAndWait(om);
                    // The result is read right after invokeAndWait returns, so it must be complete
                    // by then; -1 aborts mailing through the catch below.
                    if (om.getResult() == -1) {
                        throw new RuntimeException("Acci\u00f3n cancelada");
                    }
                    String correoDomicilio = null;
                    String plantillaAsunto = owner.getCatalogoDao().nombrePorClave("__061__");
                    String plantillaMensaje = owner.getCatalogoDao().nombrePorClave("__278__");
                    // The address stays null when the domicile id is not positive or the fiscal
                    // address has a blank email, and is passed on as null.
                    if (invoice.getDomicilioId() > 0) {
                        correoDomicilio = StringUtils.trimToNull(owner.getCatalogoDao()
                                .findDomicilioFiscal(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", invoice.getDomicilioId())}))
                                .getCorreoElectronico());

                    }
                    // Both catalog templates have their placeholders filled from the invoice
                    // parameters built here.
                    final Map params = CfdiReportUtils.ingresoParams(invoice, false);
                    final String sendTo = correoDomicilio;
                    final String asunto = FormUtils.replacePlaceholders(plantillaAsunto, params);
                    final String mensaje = FormUtils.replacePlaceholders(plantillaMensaje, params);
                    ContactDialog dlg = new ContactDialog(progress, true, true);
                    dlg.setTitle("Env\u00edo");
                    dlg.setFormTitle("Cliente: " + invoice.getPersonaNombre());
                    dlg.setFormDescription("Rellene la informaci\u00f3n requerida");
                    ComputeTask<Boolean> cbk = new ConsultaPolizaCallable(this, dlg, sendTo, asunto, mensaje);
                    SwingInvoker.invokeAndWait(cbk);
                    // A false result from the dialog task cancels the send in the same way as the
                    // -1 above.
                    if (!cbk.getResult()) {
                        throw new RuntimeException("Acci\u00f3n cancelada");
                    }
                    String email = dlg.getEmail();
                    String title = dlg.getSubject();
                    String msg = dlg.getContactData();
                    progress.onMessage("Enviando a la direcci\u00f3n: " + email);
                    // The value from the first dialog task is handed over together with the
                    // dialog's email, subject and text.
                    owner.getRecordService().updateIngresoSeries(om.getResult(), invoice.getId(), email, title, msg);
                    progress.onMessage("TERMINADO");
                } catch (Exception e) {
                    e.printStackTrace();
                    progress.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
                } finally {
                    progress.enableClose();
                }
            } else {
                progress.enableClose();
            }
        } else {
            progress.enableClose();
        }
    }
}
