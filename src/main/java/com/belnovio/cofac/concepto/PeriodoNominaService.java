package com.belnovio.cofac.concepto;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;

import java.util.List;

/**
 * Periodos are added as ready DTOs and deleted by periodicidad, anio and periodo.
 */
public interface PeriodoNominaService extends BaseDao<PeriodoNominaDto> {

    public void addPeriodos(List<PeriodoNominaDto> periodos);

    void deletePeriodos(String periodicidad, int anio, int periodo);

}
