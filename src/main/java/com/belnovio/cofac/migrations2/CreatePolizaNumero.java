/*
 * Creates the shared table public.poliza_numero and drops a foreign key from public.cfdigenerado.
 * Then, for each company, it drops two indexes and a table named poliza_numero.
 */
package com.belnovio.cofac.migrations2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class CreatePolizaNumero extends DatabaseUpdate {

  public CreatePolizaNumero(ApplicationContext context) {
    super(NumericUtils.newBg(2.34), context);
  }

  @Override
  protected void applyGlobalChanges() {
    StringBuilder sql = new StringBuilder();
    sql.append("create table public.poliza_numero(");
    sql.append("  thread varchar(128) not null,");
    sql.append("  ejercicio integer not null,");
    sql.append("  periodo integer not null,");
    sql.append("  tipo integer not null,");
    sql.append("  funcion varchar(16) not null,");
    sql.append("  numero integer not null)");
    // All six columns are not null, and the table has no primary key or unique constraint, so the
    // table itself does not reject duplicate rows.
    executeSql(sql.toString());
    executeSql(
        "alter table public.cfdigenerado drop constraint cfdigenerado_empresa_id_fk");
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
    // The index and table names here are unqualified. The schema argument is not used in this
    // method.
    executeSql("drop index poliza_numero_thread_funcion_unique");
    executeSql("drop index poliza_unique");
    executeSql("drop table poliza_numero");
  }

}
