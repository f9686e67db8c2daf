/*
 * Gives the display text for a PersonaDto, which is its nombre, through the TextProvider
 * interface.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

/**
 * Texto a mostrar para una PersonaDto: su nombre
 */
class PersonaTextFormatter implements TextProvider {
	
	final OrdenServicioForm owner;
	
	PersonaTextFormatter(OrdenServicioForm owner) {
		this.owner	= owner;
	}
	
	public String nameOf(PersonaDto persona) {
		return persona.getNombre();
	}

	@Override
	public String text( Object obj ) {
		// Any object that is not a PersonaDto throws ClassCastException here. Null passes the cast
		// and then fails in nameOf.
		return nameOf((PersonaDto)obj);
	}
}
