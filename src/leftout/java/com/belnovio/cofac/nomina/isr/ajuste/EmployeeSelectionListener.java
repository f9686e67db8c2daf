/*
 * Supplies display text for EmpleadoNominaDto objects by returning the person's name, through the
 * TextFormatter interface.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

class EmployeeSelectionListener implements TextFormatter {

    final PtuIdentificacionDialog dialog;

    EmployeeSelectionListener(PtuIdentificacionDialog dialog) {
        this.dialog = dialog;
    }

    public String nombreOf(EmpleadoNominaDto p) {
        return p.getPersonaNombre();
    }

    @Override
    public String text(Object obj) {
        // Casts without a type check, so any other object raises ClassCastException.
        return nombreOf((EmpleadoNominaDto) obj);
    }
}
