/*
 * Supplies the concepto of each RegistroFiniquitoDto as its code to AbstractCodeTextProvider. It
 * keeps the SeveranceRecordDao passed to its constructor.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.cofac.util.text.AbstractCodeTextProvider;

class SeveranceConceptExtractor extends AbstractCodeTextProvider<RegistroFiniquitoDto> {
    // DAO instance that created this extractor
    final SeveranceRecordDao dao;

    SeveranceConceptExtractor(SeveranceRecordDao dao) {
        this.dao = dao;
    }

    @Override
    public String getCode(RegistroFiniquitoDto row) {
        return row.getConcepto();
    }
}
