/*
 * Declares persistence for fixed payroll incidents on top of BaseDao: single create, update and
 * delete, plus batch apply, removal and locking over lists of incidents or integer ids.
 */
package com.belnovio.cofac.payroll;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;

import java.util.List;

public interface PayrollFixedIncidentDao
		extends BaseDao<IncidenciaFijaNominaDto> {
	int createFixedIncident(IncidenciaFijaNominaDto incident);

	void updateFixedIncident(IncidenciaFijaNominaDto incident);

	void deleteFixedIncident(int period);

	void applyFixedIncidents(int initialPeriod, int payroll, int year, String type,
			List<IncidenciaFijaNominaDto> entities);

	void removeFixedIncidents(List<Integer> ids);

	void lockFixedIncidents(List<Integer> entities);

}
