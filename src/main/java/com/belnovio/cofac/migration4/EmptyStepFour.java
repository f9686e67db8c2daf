/*
 * Takes position 4.3203 in the update sequence without touching any data, since both the global
 * and the per-company hooks are left empty.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

/**
 * Se agrega versión vacía
 */
public class EmptyStepFour extends DatabaseUpdate {

	public EmptyStepFour(final ApplicationContext context) {
		super(NumericUtils.newBg(4.3203), context);
	}

	@Override
	protected void applyGlobalChanges() {
	
	}

	@Override
	protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
		
	}
	
	/**
	 * Returning false marks this placeholder step as not required.
	 */
	@Override
	public boolean isRequired() {
		return false;
	}

}
