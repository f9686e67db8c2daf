/*
 * Only the global step does work: it reports progress and runs the payroll formula update, while
 * the per-company step is empty.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class FormulaNominaMigration extends DatabaseUpdate {

	public FormulaNominaMigration(final ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.9978), applicationContext);
	}

	@Override
	protected void applyGlobalChanges() {
		// Any exception from either call is discarded, so a failed formula update does not
		// propagate to the caller.
		try {
			getListener().onMessage("Actualizando fórmula para el cálculo de nomina...");
			addPayrollFormulaUpdate();
		} catch (Exception ignore) {
		}
	}

	@Override
	protected void applyCompanyChanges(EmpresaDto empresa, final String schema) {
	}

}
