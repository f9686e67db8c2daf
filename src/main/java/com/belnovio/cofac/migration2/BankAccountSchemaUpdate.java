/*
 * Makes persona_id of each company schema's cuentabancaria table accept null and, where present,
 * drops its niveleducativo column; applyGlobalChanges does nothing.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import org.springframework.context.ApplicationContext;

public class BankAccountSchemaUpdate extends DatabaseUpdate {
  public BankAccountSchemaUpdate(ApplicationContext context) {
    super(NumericUtils.newBg(2.94), context);
  }

  @Override
  protected void applyGlobalChanges() {
    // Nada
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto dto, String schema) {
    executeSql("alter table " + schema + ".cuentabancaria alter column persona_id drop not null");
    // Counts the information_schema.columns rows for this schema, table and column, so the drop
    // runs only while niveleducativo still exists and a rerun on an already updated schema does
    // not fail on it.
    if (queryCount(Query.select("information_schema", "columns as e")
      .setProjection(Projections.count("e.*"))
      .add(Restrictions.eq("e.table_schema", schema))
      .add(Restrictions.eq("e.table_name", "cuentabancaria"))
      .add(Restrictions.eq("e.column_name", "niveleducativo"))) > 0) {
      executeSql("alter table " + schema + ".cuentabancaria drop column niveleducativo");
    }
  }
}
