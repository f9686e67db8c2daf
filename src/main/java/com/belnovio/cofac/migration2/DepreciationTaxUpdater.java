/*
 * A versioned database update whose isRequired answers false. Its global step tries to obtain a
 * machine identifier, passes the message of any failure to the formula service, and calls isActive
 * only once the identifier is known. Each company step loads the id and amount of selected
 * payments into ValueHolder objects through a row lambda, then issues one update per loaded row.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util.SystemIdentifiers;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * Update at version 2.9991. isRequired returns false.
 */
public class DepreciationTaxUpdater extends DatabaseUpdate {

	public DepreciationTaxUpdater(ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.9991), applicationContext);
	}

	@Override
	public boolean isRequired() {
		return false;
	}

	@Override
	protected void applyGlobalChanges() {
		AppService appService = getFormulaService();
		String kp = null;
		// Throwable is caught rather than Exception, so errors from the identifier lookup also
		// leave kp null instead of stopping the update.
		try {
			kp = SystemIdentifiers.getPcId();
		} catch (Throwable e) {
			try {
				appService.reportPcidError(CatalogConstants.errorMessage(e));
			} catch (Exception e1) {
			}
		}
		// Synchronization runs only when machine info was obtained. Failures there, or in
		// reporting the earlier error, are ignored.
		if (kp != null) {
			try {
				appService.isActive();
			} catch (Exception e) {
			}
		}

	}

	@Override
	protected void applyCompanyChanges(EmpresaDto company, String schemaName) {
		// Only depreciation and immediate-deduction payments are rewritten. Each impuestosmxn is
		// replaced outright, e.g. monto 1500.00 becomes {"0":{"imp":1500.00}}.
		List<ValueHolder> holders = queryList(
				Query.select(schemaName, "pagorealizado as e")
						.setProjection(Projections.createList().add(Projections.property("e.id"))
								.add(Projections.property("e.monto")))
						.add(Restrictions.in("e.tipodocumento",
								new Object[] { "Depreciacion", "DedInmediata", "DedInmediataAct" }))

				, (rs, i) -> {
					// The query projects id then monto, so column 1 fills position and column 2
					// fills amount.
					ValueHolder result = new ValueHolder(this);
					result.position = rs.getInt(1);
					result.amount = rs.getBigDecimal(2);
					return result;
				});
		// One update is issued per fetched row. If no payment matches, nothing is written.
		holders.forEach(it -> {
			execute(Query.update(schemaName, "pagorealizado")
					.addValue("impuestosmxn", new JSONObject()
							.put("0", new JSONObject().put("imp", it.amount)).toString())
					.add(Restrictions.eq("id", it.position)));
		});
	}

}
