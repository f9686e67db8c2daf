/*
 * TextProvider that renders a PersonaDto as its RFC in parentheses followed by its name; for
 * example, RFC X1 and name N give "(X1) N". Any other object type fails the cast in text.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonLabelFormatter implements TextProvider {
  final CargaInventarioComprasDialog owner;
  PersonLabelFormatter(CargaInventarioComprasDialog owner) { this.owner = owner; }
  public String describePerson(PersonaDto pojo) {
    // A null RFC or name is concatenated into the result as the text "null".
    return '(' + pojo.getRfc() + ") " + pojo.getNombre();
  }

  @Override
  public String text(Object object) {
    return describePerson((PersonaDto) object);
  }
}
