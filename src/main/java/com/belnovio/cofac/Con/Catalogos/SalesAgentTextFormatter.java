/*
 * Supplies display text for sales agents: text casts its element to AgenteVentasDto and returns
 * the agent's nombre.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.ui.TextProvider;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;

class SalesAgentTextFormatter implements TextProvider {

    final ClientSupplierDialog owner;

    SalesAgentTextFormatter(final ClientSupplierDialog owner) {
        this.owner = owner;
    }

    public String formatAgentName(final AgenteVentasDto dto) {
        return dto.getNombre();
    }

    @Override
    public String text(final Object element) {
        // An element of any other type throws ClassCastException, and a null element fails inside
        // formatAgentName.
        return formatAgentName((AgenteVentasDto) element);
    }

}
