/*
 * Supplies a product category's name as its display text for ProductForm; text casts its argument,
 * so a non-category object throws ClassCastException and null fails inside describe.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.ui.TextProvider;

class CategoriaProductoTextFormatter
    implements TextProvider {

    final ProductForm parent;

    CategoriaProductoTextFormatter(ProductForm parent) {
        this.parent = parent;
    }

    public String describe(CategoriaProductoDto categoria) {
        return categoria.getNombre();
    }

    @Override
    public String text(Object o) {
        return this.describe((CategoriaProductoDto) o);
    }
}
