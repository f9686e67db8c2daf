/*
 * TextProvider that renders a PersonaDto as its RFC and its name joined by " - ", so an RFC X with
 * a name Y gives "X - Y"; text casts its argument, so any object that is not a PersonaDto fails
 * the cast.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaTextFormatter implements TextProvider {
    final ProductForm owner;

    PersonaTextFormatter(final ProductForm owner) {
        this.owner = owner;
    }

    public String format(final PersonaDto dto) {
        return dto.getRfc() + " - " + dto.getNombre();
    }

    @Override
    public String text(final Object object) {
        return format((PersonaDto) object);
    }
}
