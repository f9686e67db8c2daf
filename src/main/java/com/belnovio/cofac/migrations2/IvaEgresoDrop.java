/*
 * Removes each company's ivaegreso table. The global step does nothing.
 */
package com.belnovio.cofac.migrations2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class IvaEgresoDrop extends DatabaseUpdate {

  public IvaEgresoDrop(ApplicationContext context) {
    super(NumericUtils.newBg(2.31), context);
  }

  @Override
  protected void applyGlobalChanges() {
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
    // Neither statement uses IF EXISTS, so each company schema must still hold both the constraint
    // ivaegreso_egreso_id_fk and the ivaegreso table.
    executeSql("alter table "+schema+".ivaegreso drop constraint ivaegreso_egreso_id_fk");
    executeSql("drop table "+schema+".ivaegreso");
  }

}
