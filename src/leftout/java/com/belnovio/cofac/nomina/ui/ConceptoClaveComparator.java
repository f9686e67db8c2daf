/*
 * Supplies each concept's clave as the text the AbstractCodeTextProvider base orders by, so
 * concept lists sort by clave.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.util.sort.AbstractCodeTextProvider;

class ConceptoClaveComparator extends AbstractCodeTextProvider<ConceptoNominaDto>{

	final IncidenciaFijaNominaPanel panel;
	
	ConceptoClaveComparator(IncidenciaFijaNominaPanel panel) {
		this.panel = panel;
	}

	@Override
	public String getText(ConceptoNominaDto dto) {
		return dto.getClave();
	}

}
