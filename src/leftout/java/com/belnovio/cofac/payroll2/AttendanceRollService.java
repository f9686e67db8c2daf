/*
 * Adds create and remove operations for RolAsistenciaDto to BaseDtoService<RolAsistenciaDto>;
 * insert takes a boolean alongside the DTO and returns an int.
 */
package com.belnovio.cofac.payroll2;

import com.belnovio.cofac.Rows.service.core.BaseDtoService;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;

public interface AttendanceRollService extends BaseDtoService<RolAsistenciaDto> {

  int insertAttendanceRoll(RolAsistenciaDto rolAsistencia, boolean includeEmployees);

  void removeAttendanceRoll(int rolId);
}
