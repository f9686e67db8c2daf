/*
 * Adds, in each company schema, a nullable impuestos text column to partidaegreso and a nullable
 * codigointerno text column to producto; the global step does nothing.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class ProductColumnMigration extends DatabaseUpdate {

  public ProductColumnMigration(ApplicationContext context) {
    super(NumericUtils.newBg(2.9), context);
  }

  @Override
  protected void applyGlobalChanges() {

  }

  @Override
  protected void applyCompanyChanges(EmpresaDto company, String schema) {
    // No existence check precedes these, unlike redondeo in the payroll step, so both columns must
    // be absent.
    executeSql("alter table " + schema + ".partidaegreso add column impuestos text null");
    executeSql("alter table " + schema + ".producto add column codigointerno text null");
  }

}
