/*
 * Supplies the display text for employee items in a chooser. text casts the item to an employee
 * DTO and returns its getNombre value, so any other item type fails with ClassCastException.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

class EmpleadoNombreFormatter implements TextFormatter {

	final ConceptoPanel owner;

	EmpleadoNombreFormatter(ConceptoPanel owner) {
		this.owner = owner;
	}

	@Override
	public String text(Object item) {
		return textOf((EmpleadoNominaDto) item);
	}

	public String textOf(EmpleadoNominaDto item) {
		return item.getNombre();
	}

}
