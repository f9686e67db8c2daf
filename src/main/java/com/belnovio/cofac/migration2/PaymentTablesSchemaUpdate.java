/*
 * Creates the bank account and payment tables. Globally it posts a progress message and calls
 * addFinalSettlementFormulaUpdate. In each company schema it creates cuentabancaria, then
 * pagoingreso with its movement table, then pagoegreso with its movement table. The order follows
 * the foreign keys: each table is created before any constraint that references it, and each
 * constraint is added by its own statement after its table. The creates have no existence check,
 * so a company schema must not already hold these tables or the statement fails.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class PaymentTablesSchemaUpdate extends DatabaseUpdate {
  public PaymentTablesSchemaUpdate(ApplicationContext context) {
    super(NumericUtils.newBg(2.91), context);
  }

  @Override
  protected void applyGlobalChanges() {
    getListener().onMessage("Actualizando fórmula para finiquito...");
    addFinalSettlementFormulaUpdate();
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto dto, String schema) {
    {
      // Built first because both payment tables point their issuer and receiver accounts at it;
      // persona_id is nullable, so an account need not belong to a persona.
      StringBuilder sql = new StringBuilder();
      sql.append("create table ").append(schema).append(".cuentabancaria(");
      sql.append("  id integer primary key,");
      sql.append("  persona_id integer null,");
      sql.append("  cuenta text not null,");
      sql.append("  bancorfc text not null,");
      sql.append("  bancoclave text not null,");
      sql.append("  banconombre text not null)");
      executeSql(sql.toString());
      // Rows with a null persona_id pass this foreign key, since SQL foreign keys do not check
      // null values.
      executeSql("alter table " + schema + ".cuentabancaria add constraint cuentabancaria_persona_id_fk foreign key (persona_id) references " + schema + ".persona(id)");
    }
    {
      // One row per payment against an ingreso; tipocambio is nullable while monto is required.
      StringBuilder sql = new StringBuilder();
      sql.append("create table ").append(schema).append(".pagoingreso(");
      sql.append("  id integer primary key,");
      sql.append("  ingreso_id integer not null,");
      sql.append("  fechapago timestamp not null,");
      sql.append("  formapago text not null,");
      sql.append("  moneda text not null,");
      sql.append("  tipocambio decimal(16,6) null,");
      sql.append("  monto decimal(16,6) not null,");
      sql.append("  numerooperacion text null,");
      // Both account links are optional and reference cuentabancaria, which already exists at this
      // point.
      sql.append("  cuentaemisor_id integer null,");
      sql.append("  cuentareceptor_id integer null,");
      sql.append("  tipocadena text null,");
      sql.append("  certificadopago text null,");
      sql.append("  cadenapago text null,");
      sql.append("  sellopago text null)");
      executeSql(sql.toString());
      // Every pagoingreso must point at an existing ingreso row in the same schema.
      executeSql("alter table " + schema + ".pagoingreso add constraint pagoingreso_ingreso_id_fk foreign key (ingreso_id) references " + schema + ".ingreso(id)");
      executeSql("alter table " + schema + ".pagoingreso add constraint pagoingreso_cuentaemisor_id_fk foreign key (cuentaemisor_id) references " + schema + ".cuentabancaria(id)");
      executeSql("alter table " + schema + ".pagoingreso add constraint pagoingreso_cuentareceptor_id_fk foreign key (cuentareceptor_id) references " + schema + ".cuentabancaria(id)");
    }
    {
      // Each row holds a parcialidad number with its saldoanterior, importepagado and
      // saldoinsoluto amounts for one payment applied to an ingreso; it references both
      // pagoingreso and ingreso, so it is created after them.
      StringBuilder sql = new StringBuilder();
      sql.append("create table ").append(schema).append(".movimientopagoingreso(");
      sql.append("  id integer primary key,");
      sql.append("  pagoingreso_id integer not null,");
      sql.append("  ingreso_id integer not null,");
      sql.append("  parcialidad integer not null,");
      sql.append("  saldoanterior decimal(16,6) not null,");
      sql.append("  importepagado decimal(16,6) not null,");
      sql.append("  saldoinsoluto decimal(16,6) not null)");
      executeSql(sql.toString());
      executeSql("alter table " + schema + ".movimientopagoingreso add constraint movimientopagoingreso_pagoingreso_id_fk foreign key (pagoingreso_id) references " + schema + ".pagoingreso(id)");
      executeSql("alter table " + schema + ".movimientopagoingreso add constraint movimientopagoingreso_ingreso_id_fk foreign key (ingreso_id) references " + schema + ".ingreso(id)");
    }

    {
      // Same layout as pagoingreso but tied to egreso, except that monto here accepts null.
      StringBuilder sql = new StringBuilder();
      sql.append("create table ").append(schema).append(".pagoegreso(");
      sql.append("  id integer primary key,");
      sql.append("  egreso_id integer not null,");
      sql.append("  fechapago timestamp not null,");
      sql.append("  formapago text not null,");
      sql.append("  moneda text not null,");
      sql.append("  tipocambio decimal(16,6) null,");
      sql.append("  monto decimal(16,6) null,");
      sql.append("  numerooperacion text null,");
      sql.append("  cuentaemisor_id integer null,");
      sql.append("  cuentareceptor_id integer null,");
      sql.append("  tipocadena text null,");
      sql.append("  certificadopago text null,");
      sql.append("  cadenapago text null,");
      sql.append("  sellopago text null)");
      executeSql(sql.toString());
      executeSql("alter table " + schema + ".pagoegreso add constraint pagoingreso_egreso_id_fk foreign key (egreso_id) references " + schema + ".egreso(id)");
      executeSql("alter table " + schema + ".pagoegreso add constraint pagoegreso_cuentaemisor_id_fk foreign key (cuentaemisor_id) references " + schema + ".cuentabancaria(id)");
      executeSql("alter table " + schema + ".pagoegreso add constraint pagoegreso_cuentareceptor_id_fk foreign key (cuentareceptor_id) references " + schema + ".cuentabancaria(id)");
    }
    {
      // Same layout as movimientopagoingreso, tying each parcialidad of a pagoegreso to its
      // egreso; created last because it references pagoegreso.
      StringBuilder sql = new StringBuilder();
      sql.append("create table ").append(schema).append(".movimientopagoegreso(");
      sql.append("  id integer primary key,");
      sql.append("  pagoegreso_id integer not null,");
      sql.append("  egreso_id integer not null,");
      sql.append("  parcialidad integer not null,");
      sql.append("  saldoanterior decimal(16,6) not null,");
      sql.append("  importepagado decimal(16,6) not null,");
      sql.append("  saldoinsoluto decimal(16,6) not null)");
      executeSql(sql.toString());
      executeSql("alter table " + schema + ".movimientopagoegreso add constraint movimientopagoegreso_pagoegreso_id_fk foreign key (pagoegreso_id) references " + schema + ".pagoegreso(id)");
      executeSql("alter table " + schema + ".movimientopagoegreso add constraint movimientopagoegreso_egreso_id_fk foreign key (egreso_id) references " + schema + ".egreso(id)");
    }
  }
}
