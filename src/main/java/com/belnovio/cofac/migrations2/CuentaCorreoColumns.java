/*
 * Stores fourteen decimal system values once. Per company, it then widens two email-related
 * columns, adds three nullable columns to cuentacorreo and replaces the two stored tipo values
 * with longer labels.
 */
package com.belnovio.cofac.migrations2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class CuentaCorreoColumns extends DatabaseUpdate {

  public CuentaCorreoColumns(ApplicationContext context) {
    super(NumericUtils.newBg(2.32), context);
  }

  @Override
  protected void applyGlobalChanges() {
    // The keys __230__ through __243__ each receive a BigDecimal built from the integer shown,
    // through the system service.
    getSystemService().setDecimal("__230__", NumericUtils.newBg(8));
    getSystemService().setDecimal("__231__", NumericUtils.newBg(6));
    getSystemService().setDecimal("__232__", NumericUtils.newBg(2));
    getSystemService().setDecimal("__233__", NumericUtils.newBg(8));

    getSystemService().setDecimal("__234__", NumericUtils.newBg(0));
    getSystemService().setDecimal("__235__", NumericUtils.newBg(21));
    getSystemService().setDecimal("__236__", NumericUtils.newBg(10));
    getSystemService().setDecimal("__237__", NumericUtils.newBg(3));
    getSystemService().setDecimal("__238__", NumericUtils.newBg(1));
    getSystemService().setDecimal("__239__", NumericUtils.newBg(23));

    getSystemService().setDecimal("__240__", NumericUtils.newBg(120));
    getSystemService().setDecimal("__241__", NumericUtils.newBg(1));
    getSystemService().setDecimal("__242__", NumericUtils.newBg(4));
    getSystemService().setDecimal("__243__", NumericUtils.newBg(10));
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
    // tipo is widened to 32 characters before the updates below run. Those updates write labels of
    // up to 16 characters, such as 'Recepcion (IMAP)'.
    executeSql(
        "alter table " + schema + ".contacto alter column correoelectronico type varchar(128)");
    executeSql(
        "alter table " + schema + ".cuentacorreo alter column tipo type varchar(32)");
    executeSql(
        "alter table " + schema + ".cuentacorreo add column accesstoken varchar(255) null");
    executeSql(
        "alter table " + schema + ".cuentacorreo add column refreshtoken varchar(255) null");
    executeSql(
        "alter table " + schema + ".cuentacorreo add column params varchar(255) null");
    // Only the exact values 'Envio' and 'Recepcion' are rewritten. Running these two updates again
    // changes nothing, because the new labels no longer match.
    executeSql("update " + schema + ".cuentacorreo set tipo = 'Envio (SMTP)' where tipo = 'Envio'");
    executeSql("update " + schema + ".cuentacorreo set tipo = 'Recepcion (IMAP)' where tipo = 'Recepcion'");
  }

}
