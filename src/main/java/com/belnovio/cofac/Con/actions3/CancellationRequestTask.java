/*
 * Fetches pending cancellation requests from the SAT site and lets the user act on them, reporting
 * each step as a message in a TextAreaDialog. run opens a SatCancelacion connection, lists the
 * scraped requests, looks up stored egresos with the same UUIDs, builds one
 * SolicitudCancelacionDto per request sorted by expedition date, and shows them in a
 * SolicitudesProcesoDialog. The UUIDs and motivo chosen there are passed to the record service's
 * deleteEgresos. The connection is closed and the dialog's close control enabled whatever the
 * outcome.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.aux.auX.AuX.records.ScrapedInvoice;
import com.belnovio.aux.auX.AuX.records.SatCancelacion;
import com.belnovio.cofac.dialogs.SolicitudesProcesoDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.support.SolicitudCancelacionDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

class CancellationRequestTask implements Runnable {
    CancellationRequestTask(ComprobantesRecibidosPanel owner1, TextAreaDialog dialog) {
        this.owner = owner1;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            // Waits half a second before starting; an interrupt is only printed and the work still
            // goes ahead.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The RFC used for the connection is the name stored under a fixed catalog key.
        final String rfc = this.owner.getCatalogoDao().nombrePorClave("__004__");
        // Declared outside the try so the finally block can close whatever connection was opened;
        // it stays null if opening fails, and then no disconnect is attempted.
        SatCancelacion sat = null;
        try {
            dialog.onMessage("Conectando con el sitio del SAT...");
            sat = SatInvoiceSupport.openCancellationRequestConnection(this.owner.getCatalogoDao(), this.owner.getWindow(), rfc);
            dialog.onMessage("Buscando solicitudes pendientes...");
            final List<ScrapedInvoice> scrapedInvoices = sat.listSolicitudes();
            // An empty list skips the lookup and the dialog entirely and only reports that nothing
            // is pending.
            if (scrapedInvoices.size() > 0) {
                final List<String> uuids = scrapedInvoices.stream().map(ScrapedInvoice::getUuid).collect(Collectors.toList());
                // Loads every stored egreso whose uuid is in the scraped list in one query and
                // indexes it by UUID; Collectors.toMap throws IllegalStateException if two share a
                // UUID, and the catch below reports that as an error.
                final Map<String, EgresoDto> existingEgresos = this.owner.getCatalogoDao().findEgresos(FilterBuilders.eq("e.uuid", uuids), null, -1, -1).stream().collect(Collectors.toMap(EgresoDto::getUuid, dto -> dto));
                final List<SolicitudCancelacionDto> solicitudes = scrapedInvoices.stream().map(inv -> {
                    final EgresoDto egreso = existingEgresos.get(inv.getUuid());
                    final SolicitudCancelacionDto solicitud = new SolicitudCancelacionDto();
                    // A request with no matching stored egreso gets id 0 and no serie/folio label.
                    solicitud.setId(egreso != null ? egreso.getId() : 0);
                    solicitud.setSerieFolio(egreso != null ? CfdiReportUtils.egresoLabel(egreso) : null);
                    solicitud.setUuid(inv.getUuid());
                    solicitud.setProveedorRfc(inv.getIssueDate());
                    solicitud.setProveedor(inv.getReceiverRfc());
                    solicitud.setFechaExpedicion(FormatUtils.parse(FormatUtils.TimestampSatFormat, inv.getReceiverName()));
                    solicitud.setFechaSolicitud(FormatUtils.parse(FormatUtils.TimestampSatFormat, inv.getCancellationTimestamp()));
                    // Dollar signs and commas are removed before conversion, so text like
                    // $1,234.50 becomes 1234.50.
                    solicitud.setTotal(NumericUtils.newBg(StringUtils.remove(StringUtils.remove(inv.getCancelDate(), '$'), ",")));
                    solicitud.setStatus("En Proceso");
                    solicitud.setMotivoCancelacion(inv.getSubstitutionFolio());
                    solicitud.setUuidSustitucion(inv.getCancelAck());
                    return solicitud;
                }).sorted((s1, s2) -> s1.getFechaExpedicion().compareTo(s2.getFechaExpedicion())).collect(Collectors.toList());
                dialog.onMessage("Se han encontrado " + solicitudes.size() + " solicitudes pendientes...");
                final SolicitudesProcesoDialog dlg = new SolicitudesProcesoDialog(this.owner.getWindow(), solicitudes);
                // A false result means the user backed out of the selection, so nothing is
                // deleted.
                if (dlg.showSelection()) {
                    final List<String> solicitudUuids = dlg.getUuids();
                    final String action = dlg.getMotivo();
                    dialog.onMessage("Ejecutando acción: " + action);
                    this.owner.getRecordService().deleteEgresos(solicitudUuids, action);
                    dialog.onMessage("Proceso terminado.");
                } else {
                    dialog.onMessage("Acción cancelada");
                }
            } else {
                dialog.onMessage("No existen solicitudes de cancelación pendientes");
            }
        } catch (Exception e) {
            // Any failure, including one while connecting, ends the run with an ERROR line instead
            // of propagating.
            e.printStackTrace();
            dialog.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
        } finally {
            if (sat != null){
                dialog.onMessage("Desconectando del SAT ...");
                sat.close();
            }
            // enableClose runs on every path, after any disconnect message.
            dialog.enableClose();
        }
    }

    final TextAreaDialog dialog;
    final ComprobantesRecibidosPanel owner;
}
