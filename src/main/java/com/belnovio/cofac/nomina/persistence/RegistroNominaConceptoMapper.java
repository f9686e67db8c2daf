/*
 * Lets NaturalOrderComparator order RegistroNominaDto records by the concepto string that toText
 * returns for each one; the comparison rule itself belongs to the base class.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class RegistroNominaConceptoMapper extends NaturalOrderComparator<RegistroNominaDto> {
    final NominaPersistence source;

    RegistroNominaConceptoMapper(NominaPersistence source) {
        this.source = source;
    }

    @Override
    public String toText(RegistroNominaDto dto) {
        return dto.getConcepto();
    }
}
