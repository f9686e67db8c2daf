package com.belnovio.cofac.concepto;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;

import java.util.List;

/**
 * Periodos can be added either as ready DTOs or built from a tipo, mes and anio.
 */
public interface PeriodoNominaService extends BaseDao<PeriodoNominaDto> {

    public void addPeriodos(List<PeriodoNominaDto> periodos);

    void addPeriodo(String tipo, int mes, int anio);

}
