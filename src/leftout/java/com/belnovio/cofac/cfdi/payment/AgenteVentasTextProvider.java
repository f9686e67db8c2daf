/*
 * Shows a sales agent by name, for a TextFormatter: text casts the object it gets to
 * AgenteVentasDto and returns the agent's nombre through textOf.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;

class AgenteVentasTextProvider implements TextFormatter {

    final CfdiDialog panel;

    AgenteVentasTextProvider(CfdiDialog panel) {
        this.panel = panel;
    }

    public String textOf(AgenteVentasDto pe) {
        return pe.getNombre();
    }

    @Override
    public String text(Object o) {
        return textOf((AgenteVentasDto) o);
    }

}
