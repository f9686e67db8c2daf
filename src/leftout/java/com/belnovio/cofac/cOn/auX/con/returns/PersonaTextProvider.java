/*
 * Supplies the text shown for a client in the dialog's client chooser, which is the person's name
 * after casting the chosen object to PersonaDto.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.empresa.PersonaDto;

class PersonaTextProvider implements TextFormatter {

    final IngresoCajaDialog dialog;

    public String formatPersona(PersonaDto persona) {
        return persona.getNombre();
    }

    @Override
    public String text(Object t) {
        return formatPersona((PersonaDto) t);
    }

    PersonaTextProvider(IngresoCajaDialog dialog) {
        this.dialog = dialog;
    }
}
