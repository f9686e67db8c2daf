/*
 * Extends BaseDao for CodigoTransporteAereoSatDto with write operations: store a single entry or
 * delete one entry by its string key.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.CodigoTransporteAereoSatDto;

public interface CodigoTransporteAereoSatRepository extends BaseDao<CodigoTransporteAereoSatDto> {
  void save(
      CodigoTransporteAereoSatDto code
  );

  void deleteByKey(String key);

}
