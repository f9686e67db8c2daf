/*
 * Adds insert, update and remove for SubcontratacionNominaDto to BaseDtoService with that type,
 * plus one lookup.
 */
package com.belnovio.cofac.payroll2;

import com.belnovio.cofac.Rows.service.core.BaseDtoService;
import com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto;

import java.util.List;
import java.util.Map;

public interface SubcontractingPayrollService extends BaseDtoService<SubcontratacionNominaDto> {

  int insertSubcontracting(SubcontratacionNominaDto subcontracting);

  void updateSubcontracting(SubcontratacionNominaDto subcontracting);

  void removeSubcontracting(int subcontractingId);

  /**
   * Takes no arguments, and each String key maps to a whole list of Strings.
   */
  Map<String, List<String>> getKeyedIds();
}
