/*
 * Formats a SAT product/service entry as "clave - descripcion": a clave of ABC with description
 * Foo gives "ABC - Foo". text casts its argument, so any other type throws ClassCastException.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;

class SatProductFormatter implements TextFormatter {
    final ItemDialog owner;

    SatProductFormatter(ItemDialog owner) {
        this.owner = owner;
    }

    public String format(ProductoServicioSatDto prod) {
        return prod.getClave() + " - " + prod.getDescripcion();
    }

    @Override
    public String text(Object obj) {
        return format((ProductoServicioSatDto) obj);
    }
}
