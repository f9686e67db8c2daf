package com.belnovio.cofac.dao2;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.RegistroImportacionDto;

/**
 * Implementa el acceso a datos para la tabla de registros de importacion.
 */
public interface RegistroImportacionDao extends BaseDao<RegistroImportacionDto> {

	/**
	 * Guarda un registro.
	 * 
	 * @param d
	 *          El registro a guardar.
	 */
	void save(RegistroImportacionDto d);

}
