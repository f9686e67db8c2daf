/*
 * Text provider that shows a payroll employee by name alone; text casts its argument, so anything
 * other than an EmpleadoNominaDto throws ClassCastException.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.ui.TextProvider;

class EmpleadoTextFormatter implements TextProvider {
	
	final SubcontratacionDialog owner;
	
	EmpleadoTextFormatter(SubcontratacionDialog owner) {
		this.owner = owner;
	}

	public String formatEmpleado(EmpleadoNominaDto empleado) {
		return empleado.getNombre();
	}
	
	@Override
	public String text(Object value) {
		return formatEmpleado((EmpleadoNominaDto) value);
	}
}
