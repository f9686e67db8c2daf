/*
 * Background job that stamps one invoice for a sale and stores the resulting XML id and UUID on
 * the VentaDto, logging each step to a TextDialog. If stamp raises SatGeneralError, the invoice is
 * treated as already stamped. The job logs into SAT, looks up the record by RFC, issue date and
 * total, and attaches either the downloaded XML or a file the user picks. The finally block
 * releases the session and connection and queues a RefreshRowTask on the Swing thread.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.helpers.CofacHelper;
import com.belnovio.cofac.helpers.ErrorHelper;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CalculoTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class StampingTask implements Runnable {

  final TextDialog reporter;
  final IngresoDto ingreso;
  final int mode;
  final VentaDto venta;
  final VentaTicketPanel owner;

  StampingTask(VentaTicketPanel owner, TextDialog reporter, IngresoDto ingreso, int mode,
      VentaDto venta) {
    this.owner = owner;
    this.reporter = reporter;
    this.ingreso = ingreso;
    this.mode = mode;
    this.venta = venta;
  }

  @Override
  public void run() {
    try {
      // Short pause before work starts. An interruption is only printed and the task carries on.
      Thread.sleep(500L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    String sessionId = null;
    SatPasswordConnection connection = null;

    try {
      reporter.appendText("Timbrando comprobante para: " + ingreso.getPersonaNombre() + "...");
      // Only mode 1 opens a service session. In other modes stamp receives a null sessionId and
      // nothing is disconnected afterwards.
      if (mode == 1) {
        if (sessionId == null) {
          reporter.appendText("Conectando...");
          sessionId = CfdiSatHelper.resolveSessionId(
              owner.getEmpresaService(), reporter, ingreso.getModalidad()
          );
        }
      }

      reporter.appendText("Folio: " + CofacHelper.formatFolio(ingreso));

      Object[] ids = null;
      try {
        // stamp returns an array with the XML id (a Number) first and the UUID second, which is
        // how it is read further down.
        ids = owner.getEmpresaService().stamp(ingreso.getId(), sessionId);
      } catch (SatGeneralError e) {
        reporter.appendText("El comprobante ya fué timbrado, buscando para su descarga...");

        if (connection == null) {
          // crear conexion
          String profile = StringUtils.trimToNull(owner.getService().getValue("__004__"));
          connection = CfdiSatHelper.createConnection(
              owner.getService(), reporter, profile, "CFDI 4.0".equals(ingreso.getModalidad())
          );
          connection.login(); // login
        }

        CfdiRecord record = connection.findRecord(ingreso.getPersonaRfc(),
            ingreso.getFechaExpedicion(), ingreso.getTotal());

        if (record != null) {
          // If the service already holds this UUID, the task aborts with an error and does not
          // attach a second copy.
          if (owner.getService().hasUuid(record.getUuid())) {
            throw new RuntimeException(
                "El CFDI con UUID " + record.getUuid()
                    + " fue agregado de manera independiente, por favor elimine este CFDI");
          }
          reporter.appendText("Comprobante encontrado, descargando e importando...");
          byte[] data = connection.download(record);
          ids = owner.getEmpresaService().attachXml(ingreso.getId(), data);
        } else {
          reporter
              .appendText("No se encontró el comprobante en la página del SAT, seleccionolo manualmente");
          // No SAT match was found, so the user picks the XML file on the Swing thread. This
          // worker thread blocks until the dialog closes.
          final CalculoTask manualSelectTask = new CalculoTask(owner.getWindow());
          // select manually file
          SwingInvoker.invokeAndWait(new ManualSelectionTask(this, manualSelectTask));
          // A cancelled selection leaves ids null, and the step below reports that the invoice
          // must be assigned manually.
          if (!manualSelectTask.wasCancelled()) {
            byte[] data = FileUtils.readFileToByteArray(manualSelectTask.getFile());
            ids = owner.getEmpresaService().attachXml(ingreso.getId(), data);
          }
        }
      }

      // Returning here still runs the finally block, so cleanup and the row refresh always happen.
      if (ids == null) {
        reporter
            .appendText("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
        return;
      }
      int ingresoXmlId = ((Number)ids[0]).intValue();
      String ingresoUuid = ids[1].toString();

      venta.setIngresoXmlId(ingresoXmlId);
      venta.setIngresoUuid(ingresoUuid);

      reporter.appendText("Comprobante timbrado satisfactoriamente con el UUID: " + ingresoUuid);
    } catch (Exception e) {
      e.printStackTrace();
      reporter.appendText("ERROR: " + ErrorHelper.getErrorMessage(e));
      reporter.appendText("---------------------------------------------------------------");
    } finally {
      // Disconnect and close errors are swallowed so that cleanup cannot replace the stamping
      // result, and the final log line and refresh are still reached.
      if (sessionId != null) {
        try {
          reporter.appendText("Deconectando...");
          owner.getEmpresaService().disconnect(sessionId);
        } catch (Exception e) {
          // ignored
        }
      }
      if (connection != null) {
        try {
          connection.close();
        } catch (Exception e) {
          // ignored
        }
      }
      reporter.appendText("Timbrado terminado");
      reporter.clearArea();
      // actualizar tabla
      SwingInvoker.invokeLater(new RefreshRowTask(this));
    }// finally
  }// run
}
