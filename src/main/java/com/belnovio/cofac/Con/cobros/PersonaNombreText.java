/*
 * TextProvider that shows a PersonaDto by its nombre. text casts its argument, so any other type
 * fails with ClassCastException.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaNombreText implements TextProvider {
    final CustomerAgingPanel owner;

    PersonaNombreText(CustomerAgingPanel owner) {
        this.owner = owner;
    }

    public String nombreOf(PersonaDto customer) {
        return customer.getNombre();
    }

    @Override
    public String text(Object object) {
        return nombreOf((PersonaDto) object);
    }
}
