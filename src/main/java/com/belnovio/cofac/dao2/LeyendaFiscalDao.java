package com.belnovio.cofac.dao2;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.LeyendaFiscalDto;

/**
 * Implementa el acceso a datos para la tabla de leyendas fiscales.
 */
public interface LeyendaFiscalDao extends BaseDao<LeyendaFiscalDto> {

	/**
	 * Guarda una leyenda fiscal en BD.
	 * 
	 * @param d
	 *          La leyenda fiscal.
	 * @return El identificador de la leyenda fiscal creada en BD.
	 */
	int save(LeyendaFiscalDto d);

	/**
	 * Actualiza una leyenda fiscal existente en BD.
	 * 
	 * @param d
	 *          La leyenda fiscal.
	 */
	void update(LeyendaFiscalDto d);

	/**
	 * Borra una leyenda fiscal de la BD.
	 *
	 * @param id El identificador de la leyenda a borrar.
	 */
	void deleteById(int id);

}
