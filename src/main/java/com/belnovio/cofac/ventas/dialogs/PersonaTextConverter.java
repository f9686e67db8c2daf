/*
 * Supplies display text for persons: text casts the given object to PersonaDto and returns its
 * nombre, so any other type fails with a ClassCastException.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaTextConverter implements TextProvider {
  final GlobalInvoiceDialog owner;
  
  PersonaTextConverter(final GlobalInvoiceDialog owner) {
    this.owner = owner;
  }
  
  public String nombreOf(final PersonaDto p) {
    return p.getNombre();
  }
  
  /**
   * {@inheritDoc }
   */
  public String text(final Object object) {
    return nombreOf((PersonaDto) object);
  }
}
