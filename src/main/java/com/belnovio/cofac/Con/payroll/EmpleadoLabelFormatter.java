/*
 * Supplies the text for employee items as the person's name followed by the periodicity in
 * brackets, for example a name followed by " [Quincenal]".
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.ui.TextProvider;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class EmpleadoLabelFormatter implements TextProvider{
	final InitialBalanceDialog owner;
	
	public String formatLabel(EmpleadoNominaDto empleado)  {
		return empleado.getPersonaNombre()+" ["+empleado.getPeriodicidad()+"]"; 
	}

	@Override
	public String text(Object value) {
		// Any value that is not an EmpleadoNominaDto throws ClassCastException at this cast.
		return formatLabel((EmpleadoNominaDto) value);
	}
}
