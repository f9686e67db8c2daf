/*
 * Extends BaseDao for UnidadPesoSatDto with write operations: store a list of entries, delete one
 * entry by its string code, or store a single entry.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;

import java.util.List;

public interface UnidadPesoSatRepository extends BaseDao<UnidadPesoSatDto> {
  void saveAll(
      List<UnidadPesoSatDto> codes
  );

  void deleteByKey(
      String code
  );

  void save(UnidadPesoSatDto code);
}
