/*
 * Stores fourteen numeric configuration values under the keys __230__ to __243__ and reshapes each
 * company's email tables. The per-schema step widens two columns and adds three nullable columns
 * for tokens and parameters. It also rewrites the old tipo labels Envio and Recepcion into labels
 * that name the protocol.
 */
package com.belnovio.cofac.migration.nomina;

import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class ConfiguracionCorreoMigration extends CompanyUpdater {
  public ConfiguracionCorreoMigration(ApplicationContext context) {
    super(NumericUtils.newBg(2.32), context);
  }

  @Override
  protected void applyGlobalUpdate() {
    // Each call writes one key with a fixed whole number built by NumericUtils.newBg. No key
    // depends on another, so the order of the calls has no effect.
    getNominaService().setConfiguracion("__230__", NumericUtils.newBg(8));
    getNominaService().setConfiguracion("__231__", NumericUtils.newBg(6));
    getNominaService().setConfiguracion("__232__", NumericUtils.newBg(2));
    getNominaService().setConfiguracion("__233__", NumericUtils.newBg(8));
    getNominaService().setConfiguracion("__234__", NumericUtils.newBg(0));
    getNominaService().setConfiguracion("__235__", NumericUtils.newBg(21));
    getNominaService().setConfiguracion("__236__", NumericUtils.newBg(10));
    getNominaService().setConfiguracion("__237__", NumericUtils.newBg(3));
    getNominaService().setConfiguracion("__238__", NumericUtils.newBg(1));
    getNominaService().setConfiguracion("__239__", NumericUtils.newBg(23));
    getNominaService().setConfiguracion("__240__", NumericUtils.newBg(120));
    getNominaService().setConfiguracion("__241__", NumericUtils.newBg(1));
    getNominaService().setConfiguracion("__242__", NumericUtils.newBg(4));
    getNominaService().setConfiguracion("__243__", NumericUtils.newBg(10));
  }

  @Override
  protected void applyToSchema(EmpresaDto empresa, String schema) {
    execute("alter table " + schema + ".contacto alter column correoelectronico type varchar(128)");
    // The type change runs before the updates below. varchar(32) fits the new labels; the longer
    // one, 'Recepcion (IMAP)', is 16 characters.
    execute("alter table " + schema + ".cuentacorreo alter column tipo type varchar(32)");
    // The new columns are nullable, so existing rows need no value.
    execute("alter table " + schema + ".cuentacorreo add column accesstoken varchar(255) null");
    execute("alter table " + schema + ".cuentacorreo add column refreshtoken varchar(255) null");
    execute("alter table " + schema + ".cuentacorreo add column params varchar(255) null");
    // Only exact matches on the old labels change. Rows that already carry a new label are left
    // alone, so running this again changes nothing.
    execute("update " + schema + ".cuentacorreo set tipo = 'Envio (SMTP)' where tipo = 'Envio'");
    execute("update " + schema + ".cuentacorreo set tipo = 'Recepcion (IMAP)' where tipo = 'Recepcion'");
  }
}
