/*
 * Formats a SAT product or service entry for ProductForm as its key and description joined by a
 * dash, so key X with description Y reads "X - Y"; text casts its argument without checking.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.ui.TextProvider;

class ProductoServicioTextFormatter
    implements TextProvider {

    final ProductForm parent;

    ProductoServicioTextFormatter(ProductForm parent) {
        this.parent = parent;
    }

    public String describe(ProductoServicioSatDto categoria) {
        return categoria.getClave() + " - " + categoria.getDescripcion();
    }

    @Override
    public String text(Object o) {
        return this.describe((ProductoServicioSatDto) o);
    }
}
