/*
 * Background job that cancels the stamping of each IngresoDto in a list, one at a time, and logs
 * progress to a TextDialog. A failure on one comprobante is logged and the loop moves on to the
 * next. For cfdiVersion 1, one connector session is opened on first use, shared by all
 * cancellations and disconnected at the end. After that the dialog is finished and
 * CancelacionRefreshTask is posted to the Swing thread.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.app.CfdiFolio;
import com.belnovio.cofac.app.ErrorMessages;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.app.TimbradoConnector;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.payroll.catalog.BajaMotivo;

import java.util.List;

class CancelacionTimbradoTask implements Runnable {

  final TextDialog log;
  final List ingresos;
  final int cfdiVersion;
  final CfdiDuplicatesPanel parent;

  CancelacionTimbradoTask(CfdiDuplicatesPanel parent, TextDialog log, List ingresos,
                          int cfdiVersion) {
    this.parent = parent;
    this.log = log;
    this.ingresos = ingresos;
    this.cfdiVersion = cfdiVersion;
  }

  @Override
  public void run() {
    try {
      Thread.sleep(500);
    } catch (InterruptedException ee) {
      ee.printStackTrace();
    }
    log.appendText("Comenzando la cancelación de timbrado para "
        + ingresos.size() + " comprobantes");
    log.appendText("-------------------------------------------------------------------------------");
    String sessionId = null;
    try {
      for (int i = 0; i < ingresos.size(); i++) {
        var dto = (IngresoDto) ingresos.get(i);
        try {
          if (cfdiVersion == 1) {
            // Connects lazily and only once. If connect throws, the item's catch logs it,
            // sessionId stays null and the next item tries again. For any other version sessionId
            // stays null and is passed as null.
            if (sessionId == null) {
              log.appendText("Conectando v4.0...");
              sessionId = TimbradoConnector.connect(parent.getNominaService(),
                  log, "CFDI 4.0");
            }
          }
          log.appendText(Integer.toString(i + 1) + " de "
              + Integer.toString(ingresos.size())
              + ". Cancelando CFDI timbrado con folio: "
              + CfdiFolio.format(dto));
          parent.getNominaService().cancelarTimbrado(
              dto.getId(),
              BajaMotivo.DEFAULT
                  .getName(),
              null,
              false,
              sessionId);
          // Status changes only after cancelarTimbrado returns without throwing.
          dto.setStatus("Cancelado");
          log.appendText("---------------------------------------------------------------");
        } catch (Exception ex) {
          ex.printStackTrace();
          log.appendText("ERROR: "
              + ErrorMessages.describe(ex));
          log
              .appendText("---------------------------------------------------------------");
        }
      }
    } finally {
      // The nested finally makes sure the dialog is finished and the refresh is posted even if
      // desconectar throws.
      try {
        if (sessionId != null) {
          log.appendText("Deconectando...");
          parent.getNominaService().desconectar(sessionId);
        }
      } finally {
        log.appendText("Cancelación terminada");
        log.finish();
        SwingInvoker.invoke(new CancelacionRefreshTask(this));
      }
    }
  }
}
