/*
 * Renders a PersonaDto as its RFC in parentheses followed by its name. For example, RFC X and name
 * Y give "(X) Y". A non-PersonaDto argument to text throws ClassCastException.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaTextFormatter
		implements TextProvider {
	final CotizacionDialog dialog;

	PersonaTextFormatter(CotizacionDialog dialog) {
		this.dialog = dialog;
	}

	public String formatPersona (PersonaDto persona) {
		return '(' + persona.getRfc() + ") "
				+ persona.getNombre();
	}

	@Override
	public String text (Object obj) {
		return formatPersona(( PersonaDto )obj);
	}
}
