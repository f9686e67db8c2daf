/*
 * Adds insert and remove for TiempoExtraDto to BaseDtoService<TiempoExtraDto>; insert returns an
 * int and remove takes an int id.
 */
package com.belnovio.cofac.payroll2;

import com.belnovio.cofac.Rows.service.core.BaseDtoService;
import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;

public interface OvertimeService extends BaseDtoService<TiempoExtraDto> {

  int insertOvertime(TiempoExtraDto tiempoExtra);

  void removeOvertime(int overtimeId);
}
