/*
 * Extends BaseDao for LocalidadSatDto with write operations: store a list or one entry, and delete
 * an entry identified by both a state code and a localidad key.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;

import java.util.List;

public interface LocalidadSatRepository extends BaseDao<LocalidadSatDto> {
  void saveAll(List<LocalidadSatDto> codes);

  void save(LocalidadSatDto code);

  void deleteByKeys(String stateCode, String LocalidadKey);
}
