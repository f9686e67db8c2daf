/*
 * TextProvider that shows a payroll concept as its clave and descripcion joined by a spaced
 * hyphen; for example, clave 001 with descripcion Sueldo gives "001 - Sueldo".
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.ui.TextProvider;

class ConceptTextFormatter implements TextProvider {
    final PayrollIncidentDialog owner;

    ConceptTextFormatter(PayrollIncidentDialog owner) {
        super();
        this.owner = owner;
    }

    public String formatConcept(ConceptoNominaDto dto) {
        return dto.getClave() + " - " + dto.getDescripcion();
    }

    @Override
    public String text(Object value) {
        // A value that is not a ConceptoNominaDto fails the cast, and a null value fails inside
        // formatConcept when getClave is called.
        return formatConcept((ConceptoNominaDto) value);
    }
}
