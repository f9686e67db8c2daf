/*
 * Extends BaseDao for EstacionSatDto with write operations: store one entry, store a list, or
 * delete one entry by its string key.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.EstacionSatDto;

import java.util.List;

public interface EstacionSatRepository extends BaseDao<EstacionSatDto> {
  void save(
      EstacionSatDto code
  );

  void saveAll(
      List<EstacionSatDto> data
  );

  void deleteByKey(String key);
}
