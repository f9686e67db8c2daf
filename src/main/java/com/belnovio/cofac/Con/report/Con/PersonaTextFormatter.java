/*
 * Renders a PersonaDto as its RFC and name joined by " - ". text casts its argument, so any object
 * that is not a PersonaDto throws ClassCastException.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaTextFormatter implements TextProvider {

    final RelatedCfdiExportPanel report;

    PersonaTextFormatter(RelatedCfdiExportPanel report) {
        this.report = report;
    }

    @Override
    public String text(Object object) {
        return formatPersona((PersonaDto) object);
    }

    public String formatPersona(PersonaDto p) {
        return p.getRfc() + " - " + p.getNombre();
    }
}
