/*
 * Adds storage for tax calculations. The global step builds two shared tables in the public schema
 * that hold yearly brackets, each with a lower and upper limit, a fixed fee and a percentage over
 * the excess. It also removes three configuration rows by name. The per-schema step adds a table
 * for each company's calculation entries, keyed by tipo, aplicapara, anio and periodicidad.
 */
package com.belnovio.cofac.migration.nomina;

import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class CalculoImpuestosMigration extends CompanyUpdater {
  public CalculoImpuestosMigration(ApplicationContext context) {
    super(NumericUtils.newBg(2.36), context);
  }

  @Override
  protected void applyGlobalUpdate() {
    StringBuilder builder = new StringBuilder();
    builder.append("create table public.isrprovisiones(");
    builder.append("  id integer primary key,");
    builder.append("  aplicapara varchar(64) not null,");
    builder.append("  periodicidad varchar(32) not null,");
    builder.append("  anio integer not null,");
    builder.append("  limiteinferior decimal(16,6) not null,");
    builder.append("  limitesuperior decimal(16,6) not null,");
    builder.append("  cuotafija decimal(16,6) not null,");
    builder.append("  porcentajeexcedente decimal(16,6) not null)");
    execute(builder.toString());
    // The builder is replaced, not cleared, so the second statement does not carry the text of the
    // first.
    builder = new StringBuilder();
    builder.append("create table public.isranual(");
    builder.append("  id integer primary key,");
    builder.append("  anio integer not null,");
    builder.append("  limiteinferior decimal(16,6) not null,");
    builder.append("  limitesuperior decimal(16,6) not null,");
    builder.append("  cuotafija decimal(16,6) not null,");
    builder.append("  porcentajeexcedente decimal(16,6) not null)");
    execute(builder.toString());
    // Each delete matches one exact nombre; if the row is missing, the delete removes nothing and
    // does not fail.
    execute("delete from public.configuracion where nombre = '__220__'");
    execute("delete from public.configuracion where nombre = '__221__'");
    execute("delete from public.configuracion where nombre = '__222__'");
  }

  @Override
  protected void applyToSchema(EmpresaDto empresa, String schema) {
    StringBuilder builder = new StringBuilder();
    builder.append("create table " + schema + ".calculoimpuestos(");
    builder.append("  id integer primary key,");
    builder.append("  tipo varchar(1) not null,");
    builder.append("  aplicapara varchar(64) not null,");
    builder.append("  anio integer not null,");
    builder.append("  periodicidad varchar(32) not null,");
    // valores is unbounded text, while tipo holds a single character.
    builder.append("  valores text not null)");
    execute(builder.toString());
  }
}
