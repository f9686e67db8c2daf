/*
 * Renders payroll concepts as "clave - descripcion"; for example, key 001 with description Sueldo
 * gives "001 - Sueldo".
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.ui.TextProvider;

class ConceptoNominaFormatter implements TextProvider {
  final AgregarConceptoNominaDialog nominaDialog;
  
  ConceptoNominaFormatter(AgregarConceptoNominaDialog dialogo) {
    this.nominaDialog = dialogo;
  }

  public String formatConcept(ConceptoNominaDto concepto) {
    return concepto.getClave() + " - " + concepto.getDescripcion();
  }

  @Override
  public String text(Object obj) {
    // Any object that is not a ConceptoNominaDto fails here with a ClassCastException.
    return formatConcept((ConceptoNominaDto)obj);
  }
}
