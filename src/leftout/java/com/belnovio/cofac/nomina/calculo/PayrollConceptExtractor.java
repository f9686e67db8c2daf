/*
 * Supplies the concepto of each RegistroNominaDto as its code to AbstractCodeTextProvider. It
 * keeps the PayrollRecordDao passed to its constructor.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.util.text.AbstractCodeTextProvider;

class PayrollConceptExtractor extends AbstractCodeTextProvider<RegistroNominaDto> {
    // DAO instance that created this extractor
    final PayrollRecordDao dao;

    PayrollConceptExtractor(PayrollRecordDao dao) {
        this.dao = dao;
    }

    @Override
    public String getCode(RegistroNominaDto row) {
        return row.getConcepto();
    }
}
