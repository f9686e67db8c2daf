/*
 * Supplies display text for AlmacenProductoDto values by returning each DTO's clave. text casts
 * its argument, so a value of any other type throws ClassCastException.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.ui.TextProvider;

class AlmacenProductoTextConverter implements TextProvider {

    AlmacenProductoTextConverter(ProductEntryDialog2 owner) {
    }

    public String getClave(AlmacenProductoDto dto) {
        return dto.getClave();
    }

    @Override
    public String text(Object value) {
        return getClave((AlmacenProductoDto) value);
    }
}
