package com.belnovio.cofac.dao2;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.Articulo69Dto;

import java.util.Date;
import java.util.List;

/**
 * Implementa el acceso a datos para la tabla del articulo 69.
 */
public interface Articulo69Dao extends BaseDao<Articulo69Dto> {
  /**
   * Almacena en BD los registros especificados.
   *
   * @param articulos La lista de registros.
   */
  void saveAll(List<Articulo69Dto> articulos);

  /**
   * Encuentra los registros en un rango de fechas especificado.
   *
   * @param tipo    El tipo de registros a buscar.
   * @param desde   La fecha inicial.
   * @param hasta   La fecha final.
   * @return La lista de registros.
   */
  List<Articulo69Dto> findByPeriod(int tipo, Date desde, Date hasta);

  /**
   * Encuentra los registros pendientes en un rango de fechas especificado.
   *
   * @param tipo    El tipo de registros a buscar.
   * @param desde   La fecha inicial.
   * @param hasta   La fecha final.
   * @return La lista de registros.
   */
  List<Articulo69Dto> findPendingByPeriod(int tipo, Date desde, Date hasta);

}
