package com.belnovio.cofac.config.persistence.dao.cfdi.education;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;

/**
 * DAO para alumnos.
 */
public interface StudentDao extends BaseDao<AlumnoDto> {

    /** Inserta un alumno. */
    int saveStudent(AlumnoDto entidad);

    /** Actualiza un alumno. */
    void updateStudent(AlumnoDto entidad);

    /** Elimina un alumno. */
    void deleteStudent(int id);

    /**
     * Fetches one student by the same int identifier that deleteStudent takes.
     */
    AlumnoDto findStudent(int id);
}
