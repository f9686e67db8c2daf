package com.belnovio.cofac.payroll;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto;

/**
 * Business service for attendance management.
 */
public interface AttendanceService extends BaseDao<AsistenciaDto> {

    /**
     * Registers an attendance record.
     * @param attendance Record to add.
     * @return The key of the registered record.
     */
    int saveAttendance(AsistenciaDto attendance, boolean justify);

    /**
     * Deletes an attendance record.
     * @param id Key of the record.
     */
    void deleteAttendance(int id);
}
