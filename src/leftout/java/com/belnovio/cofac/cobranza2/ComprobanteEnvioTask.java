/*
 * Background job that emails one income CFDI and writes each step to a TextDialog. When the
 * document has no XML id yet, it stamps the document with the SAT first. For version 1 it opens a
 * SAT session matching the document's modality. If stamping throws SatGeneralError, it runs a
 * CalculoTask through CleanupTask on the Swing thread and, unless the task was cancelled, stamps
 * with the bytes of the CalculoTask's file. The new XML id and UUID go to MarkCobrosTimbradoTask
 * on the Swing thread. All exceptions are reported, and the finally block closes the sessions it
 * opened.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CalculoTask;
import com.belnovio.cofac.dto.empresa.IngresoDto;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class ComprobanteEnvioTask implements Runnable {
  final TextDialog reporter;
  final IngresoDto ingreso;
  final int version;
  final Map parametros;
  final String correo;
  final int tipoEnvio;
  final String asunto;
  final String mensaje;
  final CobroPanel controller;

  ComprobanteEnvioTask(
    final CobroPanel controller, final TextDialog reporter, final IngresoDto ingreso, final int version,
    final Map parametros, final String correo, final int tipoEnvio, final String asunto, final String mensaje
  ) {
    this.controller = controller;
    this.reporter = reporter;
    this.ingreso = ingreso;
    this.version = version;
    this.parametros = parametros;
    this.correo = correo;
    this.tipoEnvio = tipoEnvio;
    this.asunto = asunto;
    this.mensaje = mensaje;
  }

  @Override
  public void run() {
    // Pausa breve antes de iniciar el envio
    try {
      // An interruption during the pause is only printed, and the task carries on.
      Thread.sleep(500L);
    } catch (final InterruptedException e1) {
      e1.printStackTrace();
    }
    // These are declared outside the try so the finally block can close whichever sessions were
    // opened.
    String conexion33 = null;
    String conexion40 = null;
    try {
      reporter.appendText(
        "Enviando comprobante " + StringUtils.trimToEmpty(ingreso.getSerie()) + StringUtils.trimToEmpty(
          ingreso.getFolio()
        ) + " a " + ingreso.getPersonaNombre()
      );
      // An XML id of 0 triggers stamping before sending; any other value goes straight to sending.
      if (ingreso.getXmlId() == 0) {
        reporter.appendText("Timbrando comprobante para: " + ingreso.getPersonaNombre() + "...");
        String conexion = null;
        // Cargar la informacion de la conexion al SAT
        if (version == 1) {
          if ("CFDI 3.3".equals(ingreso.getModalidad())) {
            if (conexion33 == null) {
              reporter.appendText("Conectando v3.3...");
              conexion33 = CfdiSatHelper.resolveSessionId(controller.getService(), reporter, "CFDI 3.3");
            }
            conexion = conexion33;
          } else {
            if (conexion40 == null) {
              reporter.appendText("Conectando v4.0...");
              conexion40 = CfdiSatHelper.resolveSessionId(controller.getService(), reporter, "CFDI 4.0");
            }
            conexion = conexion40;
          }
        }
        reporter.appendText("Folio: " + CurrencyUtils.formatFolio(ingreso));
        Object[] resultado = null;
        try {
          resultado = controller.getService().timbrar(ingreso.getId(), conexion);
        } catch (final SatGeneralError e) {
          final CalculoTask calculoTask = new CalculoTask(controller.getRepository());
          // invokeAndWait blocks this thread until CleanupTask has run on the Swing thread, so the
          // CalculoTask is only queried afterwards.
          SwingInvoker.invokeAndWait(new CleanupTask(this, calculoTask));
          if (!calculoTask.isCancelled()) {
            final File archivo = calculoTask.getArchivo();
            byte[] bytes;
            try {
              bytes = FileUtils.readFileToByteArray(archivo);
              resultado = controller.getService().timbrarConArchivo(ingreso.getId(), bytes);
            } catch (final IOException e1) {
              e1.printStackTrace();
              // The IOException is rethrown unchecked and reaches the outer catch, which reports
              // it.
              throw new RuntimeException(e1);
            }
          }
        }
        // resultado is null when the CalculoTask was cancelled or a stamping call returned null.
        // Sending is then skipped, while the finally block still runs.
        if (resultado == null) {
          reporter.appendText("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
          return;
        }
        // resultado is read as the XML id, as a Number, at index 0 and the UUID at index 1.
        final int xmlId = ((Number) resultado[0]).intValue();
        final String uuid = resultado[1].toString();
        SwingInvoker.invokeAndWait(new MarkCobrosTimbradoTask(this, xmlId, uuid));
        reporter.appendText("Comprobante timbrado satisfactoriamente con el UUID: " + uuid);
      }
      reporter.appendText("Enviando el comprobante a la dirección: " + correo);
      controller.getService().enviarComprobante(tipoEnvio, ingreso.getId(), correo, asunto, mensaje);
      // Only the first address is recorded; an existing enviado value is kept on later sends.
      if (ingreso.getEnviado() == null) {
        ingreso.setEnviado(correo);
      }
      reporter.appendText("OK. Comprobante enviado.");
    } catch (final Exception e) {
      // Errors from connecting, stamping or sending are reported here instead of propagating, so
      // run returns normally.
      reporter.appendText("ERROR. " + MonthNames.formatError(e));
    } finally {
      // Each session is closed only if it was actually opened, whether the run succeeded or
      // failed.
      if (conexion33 != null) {
        reporter.appendText("Deconectando v3.3...");
        controller.getService().cerrarConexion(conexion33);
      }
      if (conexion40 != null) {
        reporter.appendText("Deconectando v4.0...");
        controller.getService().cerrarConexion(conexion40);
      }
      reporter.appendText("TERMINADO");
      reporter.appendText("-------------------------------------------------------------------------------");
      reporter.clearArea();
    }
  }

}
