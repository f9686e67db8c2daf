/*
 * Renders a person value as its name by casting it to PersonaDto.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.cofac.dto.empresa.PersonaDto;

import com.belnovio.cofac.accountpicker.TextFormatter;

class PersonaTextFormatter implements TextFormatter{
	final PersonaLookup owner;

	PersonaTextFormatter(PersonaLookup owner){
		this.owner=owner;
	}
	
	public String formatPersona(PersonaDto persona){
		return persona.getNombre();
	}

	@Override
	public String text(Object value) {
		// Any value that is not a PersonaDto fails here with a ClassCastException.
		return formatPersona((PersonaDto)value);
	}
}
