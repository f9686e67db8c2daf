/*
 * Background job that emails one issued voucher through the empresa service and logs its progress
 * to a TextDialog. run logs the voucher's trimmed series and folio, calls sendEmail with the
 * captured format, recipient, copy address and note, and then records the recipient on the voucher
 * if none was set.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.helpers.ErrorHelper;
import com.belnovio.cofac.dialogs.TextDialog;

import org.apache.commons.lang3.StringUtils;

class SendEmailTask implements Runnable {

  final TextDialog reporter;
  final IngresoDto ingreso;
  final String email;
  final int formato;
  final String copia;
  final String nota;
  final VentaTicketPanel owner;

  SendEmailTask(VentaTicketPanel owner, TextDialog reporter, IngresoDto ingreso, String email,
      int formato, String copia, String nota) {
    this.owner = owner;
    this.reporter = reporter;
    this.ingreso = ingreso;
    this.email = email;
    this.formato = formato;
    this.copia = copia;
    this.nota = nota;
  }

  @Override
  public void run() {
    try {
      reporter.appendText(
          "Enviando comprobante "
              + StringUtils.trimToEmpty(ingreso.getSerie())
              + StringUtils.trimToEmpty(ingreso.getFolio())
              + " a " + ingreso.getPersonaNombre()
      );

      reporter.appendText("Correo del cliente: " + email);
      owner.getEmpresaService().sendEmail(formato, ingreso.getId(), email, copia, nota);

      // Only the first successful send is recorded. A later send to another address leaves enviado
      // unchanged.
      if (ingreso.getEnviado() == null) {
        ingreso.setEnviado(this.email);
      }
      reporter.appendText("OK. Comprobante enviado.");
    } catch (Exception e) {
      // Any exception becomes an error line in the dialog and is not rethrown. clearArea runs on
      // both paths.
      reporter.appendText("ERROR. " + ErrorHelper.getErrorMessage(e));
    } finally {
      reporter.clearArea();
    }
  }
}
