/*
 * Makes NaturalOrderComparator compare payroll concepts by their clave, since toText returns that
 * field. The FixedIncidenceWindow given at construction is kept in a field.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class ConceptoClaveExtractor3 extends NaturalOrderComparator<ConceptoNominaDto> {
    final FixedIncidenceWindow window;

    ConceptoClaveExtractor3(FixedIncidenceWindow window) {
        this.window = window;
        super();
    }

    @Override
    public String toText(ConceptoNominaDto o) {
        return o.getClave();
    }
}
