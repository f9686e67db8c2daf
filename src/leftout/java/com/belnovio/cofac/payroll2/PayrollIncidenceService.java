/*
 * Adds insert, update and remove for IncidenciaNominaDto to BaseDtoService with that type, plus
 * one bulk call.
 */
package com.belnovio.cofac.payroll2;

import com.belnovio.cofac.Rows.service.core.BaseDtoService;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;

import java.util.List;

public interface PayrollIncidenceService extends BaseDtoService<IncidenciaNominaDto> {

  int insertIncidence(IncidenciaNominaDto incidencia);

  void updateIncidence(IncidenciaNominaDto incidencia);

  void removeIncidence(int incidenciaId);

  /**
   * Takes two ints, a String and a whole list of IncidenciaNominaDto in one call.
   */
  void applyIncidences(int days, int val, String field, List<IncidenciaNominaDto> start);
}
