/*
 * Extends BaseDao for UnidadMedidaSatDto with write operations: delete one entry by its string
 * code or store a single entry.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;

public interface UnidadMedidaSatRepository extends BaseDao<UnidadMedidaSatDto> {

  void deleteByKey(
      String code
  );

  void save(UnidadMedidaSatDto e);
}
