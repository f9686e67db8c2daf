/*
 * Text provider that turns a CategoriaProductoDto into its display label, which is just the
 * category name.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.ui.TextProvider;

class CategoriaTextFormatter implements TextProvider {
  final CategoryDialog owner;

  CategoriaTextFormatter(CategoryDialog dialog) {
    this.owner = dialog;
  }

  /**
   * An empty label comes back only if the name itself is empty.
   */
  public String formatLabel(CategoriaProductoDto cat) {
    StringBuilder sb = new StringBuilder();

    sb.append(cat.getNombre());

    return sb.toString();
  }

  /**
   * The argument must be a CategoriaProductoDto; any other type fails the cast with a
   * ClassCastException.
   */
  @Override
  public String text(Object o) {
    return formatLabel((CategoriaProductoDto)o);
  }
}
