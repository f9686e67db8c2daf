package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaNameLabelFormatter implements TextProvider {

	
	public String formatName(final PersonaDto personaDto) {
		return personaDto.getNombre();
	}

	/**
	 * Shows only the name; a value that is not a PersonaDto fails the cast.
	 */
	@Override
	public String text(final Object value) {
		return formatName((PersonaDto)value);
	}
	PersonaNameLabelFormatter(final com.belnovio.cofac.Con.discount.PagoMultipleDialog pagoMultipleDialog) {
		this.owner=pagoMultipleDialog;
	}
	final PagoMultipleDialog owner;
}
