/*
 * Adds a shared numbering table in the public schema and drops a foreign key from cfdigenerado.
 * For each company it drops two indexes and a table, using names without the schema prefix.
 */
package com.belnovio.cofac.migration.nomina;

import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class PolizaNumeroMigration extends CompanyUpdater {
  public PolizaNumeroMigration(ApplicationContext context) {
    super(NumericUtils.newBg(2.34), context);
  }

  @Override
  protected void applyGlobalUpdate() {
    StringBuilder builder = new StringBuilder();
    // poliza_numero has no primary key. Each row pairs a thread and funcion with a numero for an
    // ejercicio, periodo and tipo.
    builder.append("create table public.poliza_numero(");
    builder.append("  thread varchar(128) not null,");
    builder.append("  ejercicio integer not null,");
    builder.append("  periodo integer not null,");
    builder.append("  tipo integer not null,");
    builder.append("  funcion varchar(16) not null,");
    builder.append("  numero integer not null)");
    execute(builder.toString());
    execute("alter table public.cfdigenerado drop constraint cfdigenerado_empresa_id_fk");
  }

  @Override
  protected void applyToSchema(EmpresaDto empresa, String schema) {
    execute("drop index poliza_numero_thread_funcion_unique");
    execute("drop index poliza_unique");
    execute("drop table poliza_numero");
  }
}
