/*
 * Extends BaseDao for CodigoAgrupadorSatDto with write operations: store one entry, store a list
 * of entries, or delete one by its string key.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;

import java.util.List;

public interface CodigoAgrupadorSatRepository extends BaseDao<CodigoAgrupadorSatDto> {
  void save(
      CodigoAgrupadorSatDto code
  );

  void saveAll(
      List<CodigoAgrupadorSatDto> code
  );

  void deleteByKey(String key);

}
