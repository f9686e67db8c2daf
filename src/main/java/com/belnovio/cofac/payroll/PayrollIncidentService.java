/*
 * Declares incident writes on IncidenciaNominaDto beyond its BaseDao contract. These are save,
 * update and delete by int key, plus a list registration under an employer id and a period string.
 */
package com.belnovio.cofac.payroll;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;

import java.util.List;

/**
 * Business contract for the management of employee payroll incidents.
 */
public interface PayrollIncidentService extends BaseDao<IncidenciaNominaDto> {

    int saveIncident(IncidenciaNominaDto entry);

    void updateIncident(IncidenciaNominaDto entryModified);

    void deleteIncident(int ailments);

    void registerIncidents(int employerId, int employees, String period, List<IncidenciaNominaDto> hours);
}
