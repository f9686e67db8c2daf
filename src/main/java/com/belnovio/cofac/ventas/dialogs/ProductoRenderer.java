/*
 * Shows a product as its code in parentheses, a space, then its description. For example, code A1
 * with description Filtro gives "(A1) Filtro". text casts its argument to ProductoDto.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.ui.TextProvider;

class ProductoRenderer implements TextProvider {
    final TerminarOrdenDialog owner;

    ProductoRenderer(TerminarOrdenDialog owner) {
      this.owner = owner;
    }

    public String formatProducto(ProductoDto p) {
      return "(" + p.getCodigo() + ") " + p.getDescripcion();
    }

    @Override
    public String text(Object value) {
      return formatProducto((ProductoDto) value);
    }
  }
