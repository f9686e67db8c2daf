/*
 * Shows a UnidadMedidaSatDto as its key and name joined by " - ", so key K and name N appear as "K
 * - N". text casts its argument, so any other type throws ClassCastException.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.ui.TextProvider;

class UnitOfMeasureFormatter implements TextProvider {
    UnitOfMeasureFormatter(ProductEditDialog owner) {
        this.owner = owner;
    }

    public String formatUnit(UnidadMedidaSatDto unit) {
        return unit.getClave() + " - " + unit.getNombre();
    }

    @Override
    public String text(Object obj) {
        return formatUnit((UnidadMedidaSatDto) obj);
    }

    final ProductEditDialog owner;
}
