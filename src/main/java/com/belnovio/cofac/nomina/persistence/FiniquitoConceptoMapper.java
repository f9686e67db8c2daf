/*
 * Lets NaturalOrderComparator order RegistroFiniquitoDto records by the concepto string that
 * toText returns for each one; the ordering rule itself belongs to the base class.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class FiniquitoConceptoMapper extends NaturalOrderComparator<RegistroFiniquitoDto> {
    final FiniquitoService source;

    FiniquitoConceptoMapper(FiniquitoService source) {
        this.source = source;
    }

    @Override
    public String toText(RegistroFiniquitoDto dto) {
        return dto.getConcepto();
    }
}
