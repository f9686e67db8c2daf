/*
 * Upgrade step for version 2.92 with no global work. For each schema, it counts payment-type
 * ingreso rows per folioscfdi_id. A folio series is categorised as "Pago" only when every ingreso
 * row in it is a payment. Afterwards, if any payment rows were found, it sets their categoria to
 * "Pago" as well.
 */
package com.belnovio.cofac.upgrade.steps;

import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.context.ApplicationContext;

public class PaymentFolioUpgrade extends CompanyUpdater {

	public PaymentFolioUpgrade(ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.92), applicationContext);
	}

	@Override
	protected void applyGlobalUpdate() {
	}

	@Override
	protected void applyToSchema(EmpresaDto empresa, String schema) {
		Query q1 = Query.select(schema, "ingreso as e")
				.setProjection(Projections.createList().add(Projections.property("e.folioscfdi_id"))
						.add(Projections.count("e.folioscfdi_id")))
				.add(Restrictions.eq("e.tipocomprobante", "pago")).addGroupBy("e.folioscfdi_id");
		// Each row holds the folioscfdi_id at index 0 and its count of pago rows at index 1.
		List result = queryList(q1, new FolioCountRowMapper(this));
		for (Integer[] fila : (List<Integer[]>) result) {
			Integer foliosCfdiId = fila[0];
			Integer count = fila[1];
			Query q2 = Query.select(schema, "ingreso as e").setProjection(Projections.count("e.id"))
					.add(Restrictions.eq("e.folioscfdi_id", foliosCfdiId));
			int total = queryCount(q2);
			// Example: a series with 3 pago rows and 3 rows in total is marked "Pago". One with 3
			// pago rows out of 5 is left unchanged.
			if (count.intValue() == total) {
				runQuery(Query.update(schema, "folioscfdi").addValue("categoria", "Pago")
						.add(Restrictions.eq("id", foliosCfdiId)));
			}
		}
		// With no pago rows, the grouped result is empty and the ingreso update is skipped.
		if (result.size() > 0) {
			runQuery(Query.update(schema, "ingreso").addValue("categoria", "Pago")
					.add(Restrictions.eq("tipocomprobante", "pago")));
		}
	}

}
