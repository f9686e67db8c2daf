/*
 * Supplies the display text of AlmacenProductoDto items, namely their clave, to components that
 * render items through TextProvider.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.ui.TextProvider;

class ClaveTextFormatter implements TextProvider {

    /**
     * Propietario
     */
    final ProductExitDialog owner;

    ClaveTextFormatter(ProductExitDialog owner) {
        this.owner = owner;
    }

    public String textOf(AlmacenProductoDto item) {
        return item.getClave();
    }

    @Override
    public String text(Object item) {
        // Items that are not AlmacenProductoDto fail the cast with a ClassCastException; a null
        // item passes the cast and fails in textOf on getClave.
        return textOf((AlmacenProductoDto) item);
    }
}
