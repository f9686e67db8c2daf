/*
 * Update 4.3701, whose only work is the global addFinalSettlementFormulaUpdate call; company
 * schemas are left untouched, and isRequired returns false.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class LegacyCleanupStep extends DatabaseUpdate {

	public LegacyCleanupStep(final ApplicationContext context) {
		super(NumericUtils.newBg(4.3701), context);
	}

	@Override
	protected void applyGlobalChanges() {
		// This inherited helper is the step's sole action, and it runs once for the global phase.
		addFinalSettlementFormulaUpdate();
	}

	@Override
	protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
	}

	@Override
	public boolean isRequired() {
		return false;
	}

}
