/*
 * Code-text provider for ConceptoNominaDto values whose code is the concept's clave; how that code
 * is then shown or matched comes from AbstractCodeTextProvider.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.util.text.AbstractCodeTextProvider;

class ClaveConceptoNominaConverter 
extends AbstractCodeTextProvider<ConceptoNominaDto> {

  final NominaImportacionPanel panel;

  ClaveConceptoNominaConverter(NominaImportacionPanel panel) {
    this.panel = panel;
    super();
  }

  @Override public String getCode(ConceptoNominaDto impl) {
    return impl.getClave();
  }
}
