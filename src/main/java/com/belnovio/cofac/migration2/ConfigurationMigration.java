/*
 * Schema step that, through the DatabaseUpdate hooks, deletes the configuracion entry named
 * __070__ in the global step and, for each company schema passed to applyCompanyChanges, inserts
 * nine configuracion entries named __0220__ through __0228__, each with valor "1".
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import org.springframework.context.ApplicationContext;

public class ConfigurationMigration extends DatabaseUpdate {

  /**
   * Hands NumericUtils.newBg(2.93) and the Spring context to DatabaseUpdate, as every migration in
   * this package does with its own value.
   */
  public ConfigurationMigration(ApplicationContext context) {
    super(NumericUtils.newBg(2.93), context);
  }

  @Override
  protected void applyGlobalChanges() {
    // Unlike the per-company inserts below, this delete is built without a schema argument and
    // removes every row whose nombre matches.
    execute(Query.delete("configuracion")
        .add(Restrictions.eq("nombre", "__070__")));
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto company, String schema) {
    // All nine inserts share this one value, so each entry is stored as the string "1" and
    // changing it here changes every entry.
    int value = 1;
    execute(Query.insert(schema, "configuracion")
        .addValue("nombre", "__0220__")
        .addValue("valor", Integer.toString(value)));
    execute(Query.insert(schema, "configuracion")
        .addValue("nombre", "__0221__")
        .addValue("valor", Integer.toString(value)));
    execute(Query.insert(schema, "configuracion")
        .addValue("nombre", "__0222__")
        .addValue("valor", Integer.toString(value)));
    execute(Query.insert(schema, "configuracion")
        .addValue("nombre", "__0223__")
        .addValue("valor", Integer.toString(value)));
    execute(Query.insert(schema, "configuracion")
        .addValue("nombre", "__0224__")
        .addValue("valor", Integer.toString(value)));
    execute(Query.insert(schema, "configuracion")
        .addValue("nombre", "__0225__")
        .addValue("valor", Integer.toString(value)));
    execute(Query.insert(schema, "configuracion")
        .addValue("nombre", "__0226__")
        .addValue("valor", Integer.toString(value)));
    execute(Query.insert(schema, "configuracion")
        .addValue("nombre", "__0227__")
        .addValue("valor", Integer.toString(value)));
    execute(Query.insert(schema, "configuracion")
        .addValue("nombre", "__0228__")
        .addValue("valor", Integer.toString(value)));
  }

}
