/*
 * Supplies the concepto of each payroll record as the text that the inherited
 * NaturalOrderComparator works from, and holds a reference to its NominaPersistence owner.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class ConceptoNominaLabeler extends NaturalOrderComparator<RegistroNominaDto> {
    final NominaPersistence owner;

    ConceptoNominaLabeler(NominaPersistence owner) {
        this.owner = owner;
    }

    //---------------------PUBLIC METHODS------------------------
    @Override
    public String toText(RegistroNominaDto dto) {
        return dto.getConcepto();
    }
}
