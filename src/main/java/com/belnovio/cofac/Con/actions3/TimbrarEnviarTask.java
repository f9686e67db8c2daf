/*
 * Stamps one issued income record if it has no XML yet, then sends it by email, reporting each
 * step to a text dialog. Stamping goes through the panel's service. Its result supplies the XML id
 * and UUID, plus the bank status and document type when a bank status is present, and these are
 * written back onto the record. Sending goes through updateIngresoSeries with the mode, address,
 * subject and body. Errors are printed and reported, and the dialog ends with TERMINADO and
 * becomes closable even on an early return.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.aux.catalog.PaymentCatalog;

import org.apache.commons.lang3.StringUtils;

class TimbrarEnviarTask implements Runnable {

    TimbrarEnviarTask(IngresosEmitidosPanel owner, TextAreaDialog view, IngresoDto ingreso, String email1, int mode, String subject, String body) {
        this.owner = owner;
        this.view = view;
        this.ingreso = ingreso;
        this.email = email1;
        this.mode = mode;
        this.subject = subject;
        this.body = body;
    }

    final IngresosEmitidosPanel owner;
    final TextAreaDialog view;
    final IngresoDto ingreso;
    final String email;
    final int mode;
    final String subject;
    final String body;

    @Override
    public void run() {
        try {
            // This short pause comes before the first message. An interrupt is only printed, and
            // the run goes on.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        try {
            view.onMessage("Enviando comprobante " + StringUtils.trimToEmpty(ingreso.getSerie()) + StringUtils.trimToEmpty(ingreso.getFolio()) + " a " + ingreso.getPersonaNombre());
            // An xml id of zero means the record is not stamped yet. Records that are already
            // stamped skip straight to sending.
            if (ingreso.getXmlId() == 0) {
                view.onMessage("Timbrando comprobante para: " + ingreso.getPersonaNombre() + "...");
                view.onMessage("Folio: " + CfdiReportUtils.ingresoLabel(ingreso));
                CrearXmlCfdi created = owner.getService().generarXmlCfdi(ingreso.getId());
                // A null result is reported as a document already stamped at the SAT that must be
                // assigned by hand. The run returns without sending, but the finally block still
                // closes out the dialog.
                if (created == null) {
                    view.onMessage("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
                    return;
                }
                ingreso.setStatus("Vigente");
                ingreso.setXmlId(created.getXmlId());
                ingreso.setUuid(created.getUuid());
                if (created.getStatusBanco() != null) {
                    ingreso.setStatusBanco(created.getStatusBanco());
                    ingreso.setTipoDocumento(created.getTipoDocumento());
                }
                view.onMessage("Comprobante timbrado satisfactoriamente con el UUID: " + created.getUuid());
                // Warns when no receivable was created although the record seemed to need one: an
                // ingreso whose modalidad is not "CFDI", with a deferred payment method and a
                // positive total. The returned document type is printed as the reason.
                if (created.getStatusBanco() == null
                        && !"CFDI".equals(ingreso.getModalidad())
                        && "ingreso".equals(ingreso.getTipoComprobante())
                        && ingreso.getMetodoPago().startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName())
                        && NumericUtils.gtZero(ingreso.getTotal())) {
                    view.onMessage("ADVERTENCIA: no se creó la CXC debido a: " + created.getTipoDocumento());
                }
            }
            view.onMessage("Enviando el comprobante a la dirección: " + email);
            owner.getService().updateIngresoSeries(mode, ingreso.getId(), email, subject, body);
            // Only the first address a record is sent to is stored. Later sends leave enviado
            // unchanged.
            if (ingreso.getEnviado() == null) {
                ingreso.setEnviado(email);
            }
            view.onMessage("OK. Comprobante enviado.");
        } catch (Exception x) {
            x.printStackTrace();
            view.onMessage("ERROR. " + CatalogConstants.errorMessage(x));
        } finally {
            view.onMessage("TERMINADO");
            view.onMessage("-------------------------------------------------------------------------------");
            view.enableClose();
        }
    }
}
