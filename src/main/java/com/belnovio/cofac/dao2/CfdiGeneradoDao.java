package com.belnovio.cofac.dao2;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.CfdiGeneradoDto;

/**
 * Implementa el acceso a datos para los CFDIs generados en el sistema.
 */
public interface CfdiGeneradoDao extends BaseDao<CfdiGeneradoDto> {
	/**
	 * Almacena los datos de emision de un comprobante.
	 * 
	 * @param d
	 *          Los datos del comprobante.
	 */
	void save(CfdiGeneradoDto d);

	/**
	 * Indica si un CFD con el UUID especificado esta listado en el sistema.
	 * 
	 * @param uuid
	 *          El UUID del CFD.
	 * @return Verdadero si esta listado en el sistema.
	 */
	boolean existsByUuid(String uuid);

	/**
	 * Indica si un CFD con el folio especificado esta listado en el sistema.
	 * 
	 * @param f
	 *          El folio del CFD.
	 * @return Verdadero si esta listado en el sistema.
	 */
	boolean existsByFolio(String f);

	/**
	 * Cuenta los CFDs registrados con el valor especificado.
	 * 
	 * @param f
	 *          El valor a buscar.
	 * @return El numero de CFDs encontrados.
	 */
	int countByUuid(String f);

}
