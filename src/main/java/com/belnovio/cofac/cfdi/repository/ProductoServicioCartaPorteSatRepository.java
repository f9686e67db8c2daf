/*
 * Extends BaseDao for ProductoServicioCartaPorteSatDto with write operations: store a list of
 * entries, store a single entry, or delete one entry by its string code.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;

import java.util.List;

public interface ProductoServicioCartaPorteSatRepository extends BaseDao<ProductoServicioCartaPorteSatDto> {
  void saveAll(
      List<ProductoServicioCartaPorteSatDto> codes
  );

  void save(
      ProductoServicioCartaPorteSatDto code
  );

  void deleteByKey(
      String code
  );
}
