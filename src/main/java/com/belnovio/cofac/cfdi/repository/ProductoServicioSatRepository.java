/*
 * Extends BaseDao for ProductoServicioSatDto with write operations: store a single entry or delete
 * one by its string code.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;

public interface ProductoServicioSatRepository extends BaseDao<ProductoServicioSatDto> {
  void save(ProductoServicioSatDto code);

  void deleteByKey(
      String code
  );
}
