/*
 * Renders a person as RFC and name joined by a hyphen, so an RFC r and a name n give "r - n"; text
 * casts its argument, so it accepts only PersonaDto values.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class RfcPersonaTextFormatter implements TextProvider {

  final SalesSummaryReport owner;

  RfcPersonaTextFormatter(SalesSummaryReport m) {
    owner = m;
  }

  public String formatPersona(PersonaDto _dto) {
    return _dto.getRfc() + " - " + _dto.getNombre();
  }

  /**
   * @see TextProvider#text(Object)
   */
  @Override
  public String text(Object obj) {
    return formatPersona((PersonaDto) obj);
  }

}
