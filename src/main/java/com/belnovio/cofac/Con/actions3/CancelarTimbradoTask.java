/*
 * Cancels a list of issued income records one at a time and reports each step to a text dialog.
 * For each IngresoDto it asks the panel's service to cancel the record with the given reason, note
 * and flag. It then re-reads the record by id, loads its tax maps, and passes the refreshed copy
 * to the Swing thread through UpdateInvoiceTask. A CofacException ends the loop with a cancelled
 * message, and any other exception ends it with an error message. In every case the dialog ends
 * with a closing message and becomes closable.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.CollectionUtils;

import java.util.List;

class CancelarTimbradoTask implements Runnable {

    CancelarTimbradoTask(IngresosEmitidosPanel owner, TextAreaDialog view, List ingresos1, String motivo, String observaciones, boolean keep) {
        this.owner = owner;
        this.view = view;
        this.ingresos = ingresos1;
        this.reason = motivo;
        this.note = observaciones;
        this.flag = keep;
    }

    final IngresosEmitidosPanel owner;
    final TextAreaDialog view;
    final List ingresos;
    final String reason;
    final String note;
    final boolean flag;

    @Override
    public void run() {
        try {
            // This short pause comes before the first message. An interrupt is only printed, and
            // the run goes on.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        view.onMessage("Comenzando la cancelación de timbrado");
        view.onMessage("-------------------------------------------------------------------------------");
        try {
            for (Object p : ingresos) {
                IngresoDto i = (IngresoDto) p;
                // A positive xml id marks a record that was already stamped. Only the message
                // differs; both kinds go through the same cancel call.
                if (i.getXmlId() > 0) {
                    view.onMessage("Cancelando CFDI timbrado con folio: " + CfdiReportUtils.ingresoLabel(i));
                } else {
                    view.onMessage("Cancelando CFDI que no habia sido timbrado con el folio: " + CfdiReportUtils.ingresoLabel(i));
                }
                owner.getService().cancelIngresoMotivo(i.getId(), reason, note, flag);
                // The record is read again after the cancel call, so the copy that is passed on
                // and printed carries the status the service left.
                IngresoDto actual = owner.getQueryService().findIngreso(FilterBuilders.byId(i.getId()));
                IngresoDto copy = CfdiReportUtils.loadIngresoTaxMaps(CollectionUtils.toList(actual)).get(0);
                SwingInvoker.invokeLater(new UpdateInvoiceTask(this, copy));
                view.onMessage("Solicitud de cancelación procesada satisfactoriamente, quedando: " + copy.getStatus());
                view.onMessage("---------------------------------------------------------------");
            }
        } catch (CofacException cancelled) {
            view.onMessage("PROCESO CANCELADO");
        } catch (Exception x) {
            x.printStackTrace();
            view.onMessage("ERROR: " + CatalogConstants.errorMessage(x));
            view.onMessage("---------------------------------------------------------------");
        } finally {
            view.onMessage("Cancelación terminada");
            view.enableClose();
        }
    }
}
