/*
 * Text formatter that shows a product category as its name: text casts the given object to
 * CategoriaProductoDto and returns getNombre.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;

class CategoryTextProvider implements TextFormatter {
   final AddAccountAction	owner;

   CategoryTextProvider(AddAccountAction owner) {
      this.owner = owner;
   }

   public String nameOf(CategoriaProductoDto dto) {
      return dto.getNombre();
   }

   @Override
   public String text(Object s) {
      // An object of any other type throws ClassCastException here, and a null reaches nameOf and
      // fails there on getNombre.
      return nameOf((CategoriaProductoDto) s);
   }
}
