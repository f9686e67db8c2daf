package com.belnovio.cofac.concepto;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;

public interface ConceptoNominaService extends BaseDao<ConceptoNominaDto> {

    /**
     * Lookup returns an int position, and removeConcepto takes such a position rather than a DTO.
     */
    public int findConceptoIndex(ConceptoNominaDto columna);

    public void addConcepto(ConceptoNominaDto columna);

    public void removeConcepto(int index);

}
