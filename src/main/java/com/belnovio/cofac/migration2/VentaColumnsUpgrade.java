/*
 * Per-company migration: it adds mesero, mesa_id and numero columns to venta, with mesa_id tied by
 * a foreign key to the same schema's mesaventa table.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class VentaColumnsUpgrade extends DatabaseUpdate {

  public VentaColumnsUpgrade(ApplicationContext ctx) {
    super(NumericUtils.newBg(2.9971), ctx);
  }

  @Override
  protected void applyGlobalChanges() { }

  @Override
  protected void applyCompanyChanges(EmpresaDto d, String s) {
    addColumnIfMissing(s, "venta", "mesero", "text");
    // The constraint is added only when the column was just created, so a rerun does not add
    // venta_mesa_id_fk twice.
    if (addColumnIfMissing(s, "venta", "mesa_id", "integer")) {
      executeSql("alter table " + s + ".venta add constraint venta_mesa_id_fk " +
        "foreign key (mesa_id) references " + s + ".mesaventa(id)");
    }
    addColumnIfMissing(s, "venta", "numero", "integer");
  }
}
