/*
 * Declares a DatabaseUpdate whose constructor passes 4.3202, built through NumericUtils.newBg, and
 * the context to the base class. Its global and per-company steps are empty, so it issues no SQL
 * of its own, and isRequired returns false.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class NoOpSetupThree extends DatabaseUpdate {

	public NoOpSetupThree(ApplicationContext context) {
		super(NumericUtils.newBg(4.3202), context);
	}

	@Override
	protected void applyGlobalChanges() {

	}

	@Override
	protected void applyCompanyChanges(EmpresaDto company, String schema) {

	}

	@Override
	public boolean isRequired() {
		return false;
	}
}
