/*
 * Sets payment categories per company schema. A folioscfdi row becomes categoria Pago when every
 * ingreso row pointing at it has tipocomprobante pago, and then all pago ingreso rows get
 * categoria Pago; the global step does nothing.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.context.ApplicationContext;

public class PaymentCategoryMigration extends DatabaseUpdate {

  public PaymentCategoryMigration(ApplicationContext context) {
    super(NumericUtils.newBg(2.92), context);
  }

  @Override
  protected void applyGlobalChanges() {
    
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto company, String schema) {
    // Groups pago ingreso rows by folio, giving one pair of folio id and pago count per folio
    // through IntPairRowMapper.
    List<Integer[]> results = queryList(Query.select(schema, "ingreso as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.folioscfdi_id"))
            .add(Projections.count("e.folioscfdi_id")))
        .add(Restrictions.eq("e.tipocomprobante", "pago"))
        .addGroupBy("e.folioscfdi_id"), new IntPairRowMapper(this));
    for (Integer[] result : results) {
      Integer folioId = result[0];
      Integer items = result[1];
      // Counts all ingreso rows of the folio regardless of type; a folio with 3 pago rows and 5
      // rows in total gives 3 != 5 and stays unchanged.
      int count = queryCount(Query.select(schema, "ingreso as e")
          .setProjection(Projections.count("e.id"))
          .add(Restrictions.eq("e.folioscfdi_id", folioId)));
      // A folio holding only payment records is categorized as payment
      if (items.intValue() == count) {
        execute(Query.update(schema, "folioscfdi")
            .addValue("categoria", "Pago")
            .add(Restrictions.eq("id", folioId)));
      }
    }
    // When no pago rows exist the loop did nothing, and this bulk update is skipped too.
    if (results.size() > 0) {
      execute(Query.update(schema, "ingreso")
          .addValue("categoria", "Pago")
          .add(Restrictions.eq("tipocomprobante", "pago")));
    }
  }

}
