/*
 * Renders a PersonaDto as its RFC, then " - ", then its name. text casts its argument, so a
 * non-PersonaDto raises ClassCastException and null raises NullPointerException.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaRfcFormatter2 implements TextProvider {
    final ExportCfdiReport owner;

    PersonaRfcFormatter2(final ExportCfdiReport owner) {
        this.owner = owner;
    }

    public String formatPersona(final PersonaDto persona) {
        return persona.getRfc() + " - " + persona.getNombre();
    }

	@Override
	public String text(final Object AObj) {
		return formatPersona((PersonaDto)AObj);
	}		
}
