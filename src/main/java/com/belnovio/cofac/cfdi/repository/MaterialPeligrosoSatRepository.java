/*
 * Extends BaseDao for MaterialPeligrosoSatDto with write operations: store a list of entries,
 * store a single entry, or delete one entry by its string key.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;

import java.util.List;

public interface MaterialPeligrosoSatRepository extends BaseDao<MaterialPeligrosoSatDto> {
  void saveAll(
      List<MaterialPeligrosoSatDto> codes
  );

  void save(
      MaterialPeligrosoSatDto code
  );

  void deleteByKey(String key);
}
