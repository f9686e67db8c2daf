/*
 * Extends BaseDao for SubtipoRemolqueSatDto with write operations: store a list of entries, delete
 * one entry by its string code, or store a single entry.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;

import java.util.List;

public interface SubtipoRemolqueSatRepository extends BaseDao<SubtipoRemolqueSatDto> {
  void saveAll(
      List<SubtipoRemolqueSatDto> codes
  );

  void deleteByKey(
      String code
  );

  void save(
      SubtipoRemolqueSatDto code
  );

}
