/*
 * Supplies display text for persona values by returning the PersonaDto's name. Any other value
 * type fails at the cast in text.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.empresa.PersonaDto;

class PersonaNameRenderer implements TextFormatter {

    final CobroMultipleDialog dialog;

    PersonaNameRenderer(CobroMultipleDialog dialog) {
		this.dialog = dialog;
	}

    public String nombreOf(PersonaDto dbean) {
        return dbean.getNombre();
    }

    @Override
    public String text(Object value) {
        PersonaDto m = (PersonaDto) value;
        return nombreOf(m);
    }
}
