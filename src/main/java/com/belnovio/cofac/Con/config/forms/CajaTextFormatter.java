/*
 * Turns a CajaDto into one line of picker text: name, type in parentheses and whether it is
 * presale-only, e.g. "A01 (Ventas) - Solo Preventa: NO".
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.ui.TextProvider;

class CajaTextFormatter implements TextProvider {
    final TerminalForm owner;

    CajaTextFormatter(TerminalForm owner) {
        this.owner = owner;
    }

    public String describeCaja(CajaDto caja) {
        return caja.getNombre() + " (" + caja.getTipo() + ") - Solo Preventa: " + ((caja.isSoloPreventa()) ? "SI" : "NO");
    }

    @Override
    public String text(Object value) {
        // Casts without checking, so any value that is not a CajaDto throws ClassCastException.
        return describeCaja((CajaDto) value);
    }
}
