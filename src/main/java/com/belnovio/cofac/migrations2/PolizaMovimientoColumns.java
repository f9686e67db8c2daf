/*
 * Per company, sets the polizamovimiento columns referencia and concepto to varchar(255). The
 * global step changes nothing.
 */
package com.belnovio.cofac.migrations2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

/**
 * Se hacen mas grandes las columnas referencia y concepto de polizamovimiento.
 */
public class PolizaMovimientoColumns extends DatabaseUpdate {

  public PolizaMovimientoColumns(ApplicationContext context) {
    super(NumericUtils.newBg(2.33), context);
  }

  @Override
  protected void applyGlobalChanges() {
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
    // A type change to varchar(255) fails if any existing value is longer than 255 characters, so
    // each company's current data must fit within that length.
    executeSql("alter table "+schema+".polizamovimiento alter column referencia type varchar(255)");
    executeSql("alter table "+schema+".polizamovimiento alter column concepto type varchar(255)");
  }

}
