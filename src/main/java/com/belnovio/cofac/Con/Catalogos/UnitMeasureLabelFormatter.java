/*
 * Turns a SAT unit-of-measure DTO into display text of the form clave, " - ", nombre. For example,
 * clave X with nombre Y gives "X - Y".
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;

import com.belnovio.cofac.ui.TextProvider;

class UnitMeasureLabelFormatter implements TextProvider{
    final ProductForm owner;

    UnitMeasureLabelFormatter(ProductForm owner) {
        this.owner = owner;
    }

    public String describe(UnidadMedidaSatDto obj) {
        return obj.getClave() + " - " + obj.getNombre();
    }

    @Override
    public String text(Object obj) {
        // The cast throws ClassCastException for any object that is not a UnidadMedidaSatDto. A
        // null passes the cast and fails in describe() on getClave().
        return describe((UnidadMedidaSatDto) obj);
    }
}
