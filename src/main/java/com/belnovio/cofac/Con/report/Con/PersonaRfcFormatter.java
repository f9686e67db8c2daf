/*
 * Renders a PersonaDto as its RFC, " - " and its name, for example "X - Y". text casts its
 * argument, so any other type throws ClassCastException.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaRfcFormatter implements TextProvider {
	final ExportCfdiReport owner;
	PersonaRfcFormatter(final ExportCfdiReport owner){
		this.owner=owner;
	}		
	public String formatPersona(final PersonaDto persona) {
		return persona.getRfc()+" - "+persona.getNombre();
	}
	@Override
	public String text(Object object) {
		return formatPersona((PersonaDto) object);
	}
}
