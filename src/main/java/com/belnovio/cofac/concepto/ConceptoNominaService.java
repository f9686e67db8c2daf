package com.belnovio.cofac.concepto;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;

public interface ConceptoNominaService extends BaseDao<ConceptoNominaDto> {

    /**
     * insertConcepto returns the new id, and removeConcepto takes such an id rather than a DTO.
     */
    public int insertConcepto(ConceptoNominaDto concepto);

    public void updateConcepto(ConceptoNominaDto concepto);

    public void removeConcepto(int id);

}
