/*
 * Renders a picker value as text by casting it to an employee payroll DTO and returning its name,
 * so a value of any other type fails the cast.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.accountpicker.TextFormatter;

class EmployeeNameTextProvider implements TextFormatter {

	EmployeeNameTextProvider(FixedIncidenceDialog owner) {
		this.owner = owner;
	}

	final FixedIncidenceDialog owner;
	
	@Override
	public String text(Object value) {
		return nameOf((EmpleadoNominaDto) value);
	}

	public String nameOf(EmpleadoNominaDto value) {
		return value.getNombre();
	}

}
