package com.belnovio.cofac.dao2;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.AuditoriaDto;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

/**
 * Implementa el acceso a datos para la tabla de auditoria.
 */
public interface AuditoriaDao extends BaseDao<AuditoriaDto> {
    /**
     * Guarda un registro en la bitacora.
     *
     * @param r              El registro a guardar.
     */
    void save(AuditoriaDto r);

    /**
     * Guarda un registro simple en la bitacora.
     *
     * @param id             El identificador del elemento.
     * @param tab            El nombre de la tabla.
     * @param col            El nombre de la columna o propiedad afectada.
     * @param desc           La descripcion del evento.
     * @param fecha          La fecha del evento.
     * @param usr            El nombre del usuario.
     */
    void saveLog(int id, String tab, String col, String desc, Date fecha, String usr);

    // The callers' other names for saveLog.
    default void registrar(int id, String tab, String col, String desc, Date fecha, String usr) { saveLog(id, tab, col, desc, fecha, usr); }

    /**
     * Guarda un registro simple en la bitacora.
     *
     * @param id             El identificador del elemento.
     * @param tab            El nombre de la tabla.
     * @param col            El nombre de la columna o propiedad afectada.
     * @param desc           La descripcion del evento.
     * @param fec            La fecha y hora del evento.
     * @param usr            El nombre del usuario.
     */
    void saveLogAt(int id, String tab, String col, String desc, LocalDateTime fec, String usr);

    /**
     * Borra los registros de auditoria de los identificadores en la lista.
     *
     * @param ids            La lista de identificadores.
     */
    void deleteByIds(List<Integer> ids);

    /**
     * Borra los registros de auditoria de los identificadores en la lista dentro del rango
     * de fechas especificado.
     *
     * @param ids            La lista de identificadores.
     * @param desde          La fecha inicial.
     * @param hasta          La fecha final.
     */
    void deleteByIdsBetween(List<Integer> ids, Date desde, Date hasta);

}
