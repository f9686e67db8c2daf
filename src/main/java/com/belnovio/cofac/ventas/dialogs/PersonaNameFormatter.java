/*
 * TextProvider that shows only a PersonaDto's name, without the RFC. text casts its argument, so
 * any other object type throws ClassCastException.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaNameFormatter implements TextProvider {

  final NuevaFacturaDialog owner;

  PersonaNameFormatter(NuevaFacturaDialog owner) {
      this.owner = owner;
  }

  public String extractName(PersonaDto pojo) {
    return pojo.getNombre();
  }

  @Override
  public String text(Object object) {
    return extractName((PersonaDto) object);
  }
}
