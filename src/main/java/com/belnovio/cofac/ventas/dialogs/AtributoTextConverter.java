/*
 * Turns EntidadAtributoDto values into display text by returning their descripcion. text casts its
 * argument, so a value of another type throws ClassCastException.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.EntidadAtributoDto;
import com.belnovio.cofac.ui.TextProvider;

class AtributoTextConverter implements TextProvider {

    public String getDescripcion(EntidadAtributoDto dto) {
        return dto.getDescripcion();
    }

    @Override
    public String text(Object value) {
        return getDescripcion((EntidadAtributoDto) value);
    }

    AtributoTextConverter(ProductExitDialog owner) {
        this.owner = owner;
    }

    final ProductExitDialog owner;
}
