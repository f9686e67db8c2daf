/*
 * Background job that stamps one ingreso and records the resulting XML id and UUID on every sale
 * in the given list. It may open a CFDI 3.3 or 4.0 session and then call stamp. When stamp raises
 * SatGeneralError, it recovers the CFDI either by a lookup through a SatPasswordConnection or from
 * a file the user picks in a dialog shown on the Swing thread. The finally block releases the
 * sessions and the connection, then queues UpdateSalesTask to push the sales into the panel table.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CalculoTask;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;

import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class StampTask
        implements Runnable {

    StampTask(final VentaTicketPanel panel, final TextDialog console, final IngresoDto ingreso, final int cfdiVersion, final List ventas) {
        this.panel = panel;
        this.console = console;
        this.ingreso = ingreso;
        this.cfdiVersion = cfdiVersion;
        this.ventas = ventas;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // These start at null so the finally block disconnects or closes only what this run
        // actually opened.
        String session33 = null;
        String session40 = null;
        SatPasswordConnection satConnection = null;
        try {
            console
                    .appendText("Timbrando comprobante para: "
                            + ingreso.getPersonaNombre() + "...");
            String session = null;
            // Sessions are opened only when cfdiVersion is 1; for any other value session stays
            // null and stamp receives null. The modality chooses the version: exactly "CFDI 3.3"
            // uses 3.3, and any other value uses 4.0.
            if (cfdiVersion == 1) {
                if ("CFDI 3.3".equals(ingreso.getModalidad())) {
                    if (session33 == null) {
                        console.appendText("Conectando v3.3...");
                        session33 = AppHelpers.CfdiSatHelper.resolveSessionId(
                                panel.getService(), console, "CFDI 3.3");
                    }
                    session = session33;
                } else {
                    if (session40 == null) {
                        console.appendText("Conectando v4.0...");
                        session40 = AppHelpers.CfdiSatHelper.resolveSessionId(
                                panel.getService(), console, "CFDI 4.0");
                    }
                    session = session40;
                }
            }
            console.appendText("Folio: "
                    + AppHelpers.CurrencyUtils.formatFolio(ingreso));
            Object[] result = null;
            // A SatGeneralError from stamp is treated as "already stamped". The CFDI is then looked
            // up by RFC, issue date and total, and imported from its XML.
            try {
                result = panel.getService().stamp(
                        ingreso.getId(), session);
            } catch (SatGeneralError ex) {
                // Already stamped: look the CFDI up at the SAT and import it
                console.appendText("El comprobante ya fué timbrado, buscando para su descarga...");
                if (satConnection == null) {
                    // trimToNull turns a blank or missing value into null before the connection is
                    // built; the version flag passed along is true only for modality "CFDI 4.0".
                    String password = StringUtils.trimToNull(panel.getQueryService().getConfigValue("__004__"));
                    satConnection = AppHelpers.CfdiSatHelper.createPasswordConnection(
                            panel.getQueryService(), console, password, "CFDI 4.0".equals(ingreso
                                    .getModalidad()));
                    satConnection.open();
                }
                // The lookup matches on the ingreso's persona RFC, issue date and total; a null
                // record sends the user to the manual file choice.
                final CfdiRecord record = satConnection.findRecord(ingreso.getPersonaRfc(), ingreso.getFechaExpedicion(), ingreso.getTotal());
                if (record != null) {
                    if (panel.getQueryService().existsUuid(record.getUuid())) {
                        // The exception reaches the outer catch, so when that UUID is already
                        // stored nothing is imported and the sales keep their values.
                        throw new RuntimeException("El CFDI con UUID " + record.getUuid() + " fue agregado de manera independiente, por favor elimine este CFDI");
                    }
                    console.appendText("Comprobante encontrado, descargando e importando...");
                    final byte[] xml = satConnection.downloadXml(record);
                    result = panel.getService().stampWithXml(ingreso.getId(), xml);
                } else {
                    console.appendText("No se encontró el comprobante en la página del SAT, seleccionolo manualmente");
                    final CalculoTask dialog = new CalculoTask(panel.getParentWindow());
                    // invokeAndWait blocks this worker until display returns, so the dialog's
                    // cancelled flag and file are read only afterwards.
                    SwingUtilities.invokeAndWait(new ShowDialogTask(this, dialog));
                    // Cancelling leaves result null, which leads to the manual-assignment message
                    // below.
                    if (!dialog.isCancelled()) {
                        final byte[] xml = FileUtils.readFileToByteArray(dialog.getSelectedFile());
                        result = panel.getService().stampWithXml(ingreso.getId(), xml);
                    }
                }
            }
            // Null is reached only through the SatGeneralError branch when no XML was imported.
            if (result == null) {
                console.appendText("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
            } else {
                // result[0] holds the numeric XML id and result[1] the UUID; both go onto every
                // sale, so with a positive id XmlAction turns on and StampAction off for those
                // rows.
                final int ingresoXmlId = ((Number) result[0]).intValue();
                final String uuid = result[1].toString();
                for (VentaDto v : (List<VentaDto>) ventas) {
                    v.setIngresoXmlId(ingresoXmlId);
                    v.setIngresoUuid(uuid);
                }

                console.appendText("Comprobante timbrado satisfactoriamente con el UUID: " + uuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            console.appendText("ERROR: " + AppHelpers.MonthNames.getErrorMessage(e));
            console.appendText("---------------------------------------------------------------");
            // Returning from the catch still runs finally, so cleanup and the table refresh also
            // happen after a failure.
            return;
        } finally {
            if (session33 != null) {
                console.appendText("Deconectando v3.3...");
                panel.getService().disconnect(session33);
            }
            if (session40 != null) {
                console.appendText("Deconectando v4.0...");
                panel.getService().disconnect(session40);
            }
            // Swallowing close errors lets the final messages and the table refresh still run.
            if (satConnection != null) try {
                satConnection.close();
            } catch (Exception ex) {
                // failures while closing are ignored
            }
            console.appendText("Timbrado terminado");
            console.clearArea();
            // Queued even after errors, so the sales are pushed into the table model whether or
            // not they changed.
            AppHelpers.SwingInvoker.invokeLater(new UpdateSalesTask(this));
        }
    }

    final TextDialog console;
    final IngresoDto ingreso;
    final int cfdiVersion;
    final List ventas;
    final VentaTicketPanel panel;
}
