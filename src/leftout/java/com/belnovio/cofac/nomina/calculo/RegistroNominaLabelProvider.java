/*
 * Adapts payroll record DTOs to the generic code and text provider base by returning each record's
 * concepto as its text, holding a PayrollService given at construction.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.util.provider.AbstractCodeTextProvider;

class RegistroNominaLabelProvider extends AbstractCodeTextProvider<RegistroNominaDto> {
    final PayrollService delegate;

    RegistroNominaLabelProvider(PayrollService delegate) {
        this.delegate = delegate;
    }


    @Override
    public String conceptoOf(RegistroNominaDto dto) {
        return dto.getConcepto();
    }
}
