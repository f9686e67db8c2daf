/*
 * Turns a payroll concept into picker text made of its key, " - " and its description, for example
 * "A1 - Sueldo". The text method casts its argument to ConceptoNominaDto, so any other type throws
 * ClassCastException.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;

class ConceptoNominaFormatter
        implements TextFormatter {
    final FixedIncidenceDialog owner;

    ConceptoNominaFormatter(FixedIncidenceDialog owner) {
        this.owner = owner;
    }

    public String formatearConcepto(ConceptoNominaDto co) {
        return co.getClave() + " - " + co.getDescripcion();
    }

    @Override
    public String text(Object dat) {
        return formatearConcepto((ConceptoNominaDto) dat);
    }
}
