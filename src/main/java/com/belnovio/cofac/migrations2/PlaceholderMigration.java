/*
 * Passes 2.37 with the context to the base update, while both the global and the per-company steps
 * are left empty. Running it changes no schema and no data.
 */
package com.belnovio.cofac.migrations2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class PlaceholderMigration extends DatabaseUpdate {

  public PlaceholderMigration(ApplicationContext context) {
    super(NumericUtils.newBg(2.37), context);
  }

  @Override
  protected void applyGlobalChanges() {

  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String schema) {

  }
}
