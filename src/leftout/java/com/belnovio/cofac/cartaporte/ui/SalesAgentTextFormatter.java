/*
 * Formats a sales agent value as its name, casting each value to AgenteVentasDto.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;

class SalesAgentTextFormatter implements TextFormatter {
    final IngresoEditorPanel owner;

    SalesAgentTextFormatter(IngresoEditorPanel panel) {
        owner = panel;
    }

    public String nameOf(AgenteVentasDto dto) {
        return dto.getNombre();
    }

    @Override
    public String text(Object value) {
        // A value of any other type fails the cast with a ClassCastException.
        return nameOf((AgenteVentasDto) value);
    }
}
