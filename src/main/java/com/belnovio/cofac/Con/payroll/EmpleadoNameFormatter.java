/*
 * Supplies the text for employee items as just the person's name. No other employee data is
 * included in the text.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.ui.TextProvider;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class EmpleadoNameFormatter implements TextProvider{
	final PtuIdentificationDialog owner;
	
	public String formatName(EmpleadoNominaDto dto) { 
		return dto.getPersonaNombre(); 
	}

	@Override
	public String text(Object value) {
		// The value must be an EmpleadoNominaDto, or this cast throws ClassCastException.
		return formatName((EmpleadoNominaDto) value);
	}
}
