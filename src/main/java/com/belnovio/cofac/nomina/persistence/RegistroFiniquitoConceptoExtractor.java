/*
 * Orders settlement records by their concepto, handing each record's concepto to
 * NaturalOrderComparator as the text it compares.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class RegistroFiniquitoConceptoExtractor extends NaturalOrderComparator<RegistroFiniquitoDto> {

    final FiniquitoService parent;

    RegistroFiniquitoConceptoExtractor(FiniquitoService parent) {
        this.parent = parent;
    }

    @Override
    public String toText(RegistroFiniquitoDto object) {
        return object.getConcepto();
    }
}
