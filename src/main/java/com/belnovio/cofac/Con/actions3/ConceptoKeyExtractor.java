/*
 * Comparator for payroll concepts that gives NaturalOrderComparator each concept's clave as the
 * text to compare; the panel reference is only stored.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class ConceptoKeyExtractor extends NaturalOrderComparator<ConceptoNominaDto> {
    ConceptoKeyExtractor(PayrollImportPanel owner) {
        this.owner = owner;
    }

    @Override
    public String toText(ConceptoNominaDto obj) {
        return obj.getClave();
    }

    final PayrollImportPanel owner;
}
