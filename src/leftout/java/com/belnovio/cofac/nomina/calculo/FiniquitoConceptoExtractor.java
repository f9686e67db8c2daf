/*
 * Supplies the text for a finiquito record by returning its concepto value as the extractText
 * override of AbstractCodeTextProvider. The FiniquitoService owner is kept as a field.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.cofac.util.text.AbstractCodeTextProvider;

class FiniquitoConceptoExtractor extends AbstractCodeTextProvider<RegistroFiniquitoDto> {

    FiniquitoConceptoExtractor(FiniquitoService owner) {
        this.owner = owner;
    }

    @Override
    public String extractText(RegistroFiniquitoDto value) {
        return value.getConcepto();
    }

    final FiniquitoService owner;
}
