/*
 * Supplies the display text for clients in IngresoCajaDialog's autocomplete selector, which is the
 * person's name.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.ui.TextProvider;
import com.belnovio.cofac.dto.empresa.PersonaDto;

class PersonaTextProvider implements TextProvider {

    final IngresoCajaDialog owner;

    PersonaTextProvider(IngresoCajaDialog owner) {
        this.owner = owner;
    }

    public String text(PersonaDto p) {
        return p.getNombre();
    }

    @Override
    public String text(Object o) {
        // The cast assumes the selector only ever passes PersonaDto items.
        return text((PersonaDto) o);
    }
}
