/*
 * Supplies a warehouse product's key (getClave) as its display text. text casts its argument to
 * AlmacenProductoDto, so any other type throws ClassCastException.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.ui.TextProvider;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;

class ProductKeyTextProvider implements TextProvider {

    final ProductEntryDialog owner;

    ProductKeyTextProvider(ProductEntryDialog owner) {
        this.owner = owner;
    }

    public String productKey(AlmacenProductoDto product) {
        return product.getClave();
    }

    @Override
    public String text(Object toTransform) {
        AlmacenProductoDto product = (AlmacenProductoDto) toTransform;
        return productKey(product);
    }
}
