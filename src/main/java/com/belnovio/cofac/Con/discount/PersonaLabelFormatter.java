package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaLabelFormatter implements TextProvider {
	
	
	/**
	 * Formats as "(rfc) nombre"; a null RFC or name prints as the text null.
	 */
	public String formatLabel(final PersonaDto persona) {
		return "("+persona.getRfc()+") "+persona.getNombre();
	}
	PersonaLabelFormatter(final CobroFactorajeDialog cobroFactorajeDialog) {
		this.owner=cobroFactorajeDialog;
	}

	final CobroFactorajeDialog owner;

	@Override
	public String text(final Object value) {
		
		return formatLabel((PersonaDto)value);
	}

}
