/*
 * Supplies the display text for product entries as description, a dash and the unit; for example,
 * Tornillo and PZA give Tornillo - PZA.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.ui.TextProvider;

class ProductoDisplayFormatter implements TextProvider {
    final ProductForm owner;

    ProductoDisplayFormatter(ProductForm owner) {
        this.owner = owner;
    }

    public String formatProducto(ProductoDto dto) {
        return dto.getDescripcion() + " - " + dto.getUnidad();
    }

    @Override
    public String text(Object element) {
        // The element must be a ProductoDto; any other type throws ClassCastException.
        return formatProducto((ProductoDto) element);
    }
}
