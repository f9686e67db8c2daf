/*
 * Sorts payroll concepts by clave for the edit dialog; toText gives NaturalOrderComparator each
 * concept's clave as the text to compare.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class EditClaveComparator extends NaturalOrderComparator<ConceptoNominaDto> {

	final IncidenciaNominaPanel panel;

	EditClaveComparator(IncidenciaNominaPanel panel) {
		this.panel = panel;
	}

	@Override
	public String toText(ConceptoNominaDto d) {
		return d.getClave();
	}
}
