package com.belnovio.cofac.payroll;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;

/**
 * Business service for attendance roster management.
 */
public interface PayrollRolService extends BaseDao<RolAsistenciaDto> {

    /**
     * Registers an attendance roster.
     * @param attendance Roster to add.
     * @return The key of the registered roster.
     */
    int saveAttendanceRoster(RolAsistenciaDto attendance, boolean verify);

    /**
     * Deletes an attendance roster.
     * @param asssitance Key of the roster.
     */
    void deleteAttendanceRoster(int asssitance);
}
