/*
 * Fills version 4.3503 in the update chain as a no-op: neither the global hook nor the per-company
 * hook runs any statement.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

/**
 * Se agrega versión vacía
 */
public class EmptyStepOne extends DatabaseUpdate {

	public EmptyStepOne(final ApplicationContext context) {
		super(NumericUtils.newBg(4.3503), context);
	}

	@Override
	protected void applyGlobalChanges() {
	}

	@Override
	protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
	}
	
	/**
	 * Returning false marks the step as not required, like the other empty steps.
	 */
	@Override
	public boolean isRequired() {
		return false;
	}

}
