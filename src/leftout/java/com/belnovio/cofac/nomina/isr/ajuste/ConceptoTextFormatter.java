/*
 * Renders payroll concepts as text for a picker. For clave "A1" and descripcion "Sueldo" the
 * result is "A1 - Sueldo".
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;

class ConceptoTextFormatter implements TextFormatter {
	
	final ConceptoPanel owner;

	ConceptoTextFormatter(final ConceptoPanel owner) {
		this.owner = owner;
	}

	public String format(final ConceptoNominaDto concepto) {
		return concepto.getClave() + " - " + concepto.getDescripcion();
	}

	@Override
	public String text(Object obj) {
		// The object must be a ConceptoNominaDto; any other type throws ClassCastException.
		return format((ConceptoNominaDto) obj);
	}
}
