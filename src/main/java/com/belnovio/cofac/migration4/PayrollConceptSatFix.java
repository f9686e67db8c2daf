/*
 * Global-only update 4.6001 that gives payroll perception concept 147 the SAT code and description
 * of PerceptionTypeCatalog.otherSalaryIncome. It finds the concept by clave and tipo, then writes
 * it back through the system service only when the stored SAT code differs, so running the step
 * again changes nothing.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;

import org.springframework.context.ApplicationContext;

public class PayrollConceptSatFix extends DatabaseUpdate {

	public PayrollConceptSatFix(final ApplicationContext context) {
		super(NumericUtils.newBg(4.6001), context);
	}

	@Override
	protected void applyGlobalChanges() {
		final ConceptoNominaDto concepto147 = getSystemService().findConceptoNomina(Filters.on().eq("e.clave", "147").eq("e.tipo", "Percepcion").get());
		// A missing concept is skipped without error. Comparing against the catalog name first
		// avoids an update when the code is already correct, though a stale description alone
		// would not trigger one.
		if (concepto147 != null && !PerceptionTypeCatalog.otherSalaryIncome.getName().equals(concepto147.getSatClave())) {
			concepto147.setSatClave(PerceptionTypeCatalog.otherSalaryIncome.getName());
			concepto147.setSatDescripcion(PerceptionTypeCatalog.otherSalaryIncome.getDescription());
			getSystemService().updateConceptoNomina(concepto147);
		}
	}

	@Override
	protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
	}

	@Override
	public boolean isRequired() {
		return false;
	}

}
