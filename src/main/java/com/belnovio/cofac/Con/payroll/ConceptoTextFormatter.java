/*
 * Text provider that renders a payroll concept as its key, " - ", then its description, e.g. "001
 * - Sueldo".
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.ui.TextProvider;

class ConceptoTextFormatter implements TextProvider {
	
	final FixedIncidenceDialog owner;
	
	ConceptoTextFormatter(FixedIncidenceDialog d) {
		this.owner = d;
	}

	public String formatConcepto(final ConceptoNominaDto concepto) {
		return concepto.getClave() + " - " + concepto.getDescripcion();
	}
		
	@Override
	public String text(Object value) {
		// Any value that is not a ConceptoNominaDto fails with a ClassCastException.
		return formatConcepto((ConceptoNominaDto) value);
	}
}
