/*
 * Adds the relacionegreso table to each company schema and makes no global changes. The table is
 * created first and its three foreign keys are added afterwards, so cuentacontable and poliza must
 * already exist in the schema. mayor_id and subcuenta_id both reference cuentacontable, and
 * poliza_id references poliza.
 */
package com.belnovio.cofac.migrations;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class RelacionEgresoSchema extends DatabaseUpdate {

  public RelacionEgresoSchema(final ApplicationContext context) {
    super(NumericUtils.newBg(2.76), context);
  }

  @Override
  protected void applyGlobalChanges() {

  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto currentCompany, final String schema) {
    final StringBuilder builder = new StringBuilder();
    // There is no existence check, so a schema that already has relacionegreso makes this create
    // statement fail.
    builder.append("create table " + schema + ".relacionegreso(");
    builder.append("  id integer primary key,");
    builder.append("  anio integer not null,");
    builder.append("  mes integer not null,");
    builder.append("  mayor_id integer not null,");
    builder.append("  subcuenta_id integer not null,");
    builder.append("  poliza_id integer not null,");
    // decimal(16,6) keeps six fractional digits, which leaves ten digits before the point.
    builder.append("  importe decimal(16,6) not null,");
    builder.append("  motivo text null)");
    this.executeSql(builder.toString());
    this.executeSql(
        "alter table " + schema + ".relacionegreso add constraint relacionegreso_mayor_id_fk foreign key" + " (mayor_id) references " + schema + ".cuentacontable(id)"
    );
    this.executeSql(
        "alter table " + schema + ".relacionegreso add constraint relacionegreso_subcuenta_id_fk foreign key"
            + " (subcuenta_id) references " + schema + ".cuentacontable(id)"
    );
    this.executeSql(
        "alter table " + schema + ".relacionegreso add constraint relacionegreso_poliza_id_fk foreign key"
            + " (poliza_id) references " + schema + ".poliza(id)"
    );
  }
}
