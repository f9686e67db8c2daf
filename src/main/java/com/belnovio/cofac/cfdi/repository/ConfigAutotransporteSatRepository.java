/*
 * Extends BaseDao for ConfigAutotransporteSatDto with write operations: store one entry, store a
 * list of entries, or delete one entry by its string key.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.ConfigAutotransporteSatDto;

import java.util.List;

public interface ConfigAutotransporteSatRepository extends BaseDao<ConfigAutotransporteSatDto> {
  void save(ConfigAutotransporteSatDto code);

  void saveAll(List<ConfigAutotransporteSatDto> codes);

  void deleteByKey(String key);
}
