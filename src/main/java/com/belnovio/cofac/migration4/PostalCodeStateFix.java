/*
 * Update 4.0002 that runs addFinalSettlementFormulaUpdate and then rewrites every codigopostalsat
 * row whose claveestado is DIF to CMX. Company schemas are not touched.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import org.springframework.context.ApplicationContext;

public class PostalCodeStateFix extends DatabaseUpdate {

	public PostalCodeStateFix(final ApplicationContext context) {
		super(NumericUtils.newBg(4.0002), context);
	}

	@Override
	protected void applyGlobalChanges() {
		addFinalSettlementFormulaUpdate();
		// This is idempotent: after the first run, no row still has DIF, so a rerun updates
		// nothing.
		execute(Query.update("codigopostalsat").addValue("claveestado", "CMX").add(Restrictions.eq("claveestado", "DIF")));
	}

	@Override
	protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
	}

}
