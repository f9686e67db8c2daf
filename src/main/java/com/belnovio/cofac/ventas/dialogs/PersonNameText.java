/*
 * Supplies a PersonaDto's nombre as display text for CfdiSalesDialog. Passing any other type to
 * text throws ClassCastException.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonNameText implements TextProvider {
  final CfdiSalesDialog owner;

  PersonNameText(CfdiSalesDialog om) {
    owner = om;
  }

  public String nameOf(PersonaDto pojo) {
    return pojo.getNombre();
  }

  @Override
  public String text(Object pojo) {
    return nameOf((PersonaDto) pojo);
  }
}
