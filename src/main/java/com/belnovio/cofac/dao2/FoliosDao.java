package com.belnovio.cofac.dao2;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.FoliosCfdEmitidoDto;

import java.util.List;

import org.apache.commons.collections.Closure;

/**
 * Implementa el acceso a la tabla de folios emitidos.
 */
public interface FoliosDao extends BaseDao<FoliosCfdEmitidoDto> {
  /**
   * Procesa cada uno de los folios de la lista con la clausura especificada.
   *
   * @param ff       La lista de folios a procesar.
   * @param callback La clausura.
   */
  void processFolios(List<FoliosCfdEmitidoDto> ff, Closure callback);

  /**
   * Obtiene una lista de folios que cumplen con los criterios especificados.
   *
   * @param rango     El rango.
   * @param serie     La serie.
   * @param folio     El folio.
   * @param intervalo El intervalo.
   * @return Los folios especificados.
   */
  List<FoliosCfdEmitidoDto> findFolios(String rango, int serie, int folio, String intervalo);

}
