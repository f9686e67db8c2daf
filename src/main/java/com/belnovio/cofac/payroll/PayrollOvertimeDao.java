/*
 * Declares overtime persistence over BaseDao: create returns an int, and delete takes an int id.
 */
package com.belnovio.cofac.payroll;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;

public interface PayrollOvertimeDao extends BaseDao<TiempoExtraDto> {

	int createOvertime(TiempoExtraDto overtime);

	void deleteOvertime(int id);
}
