/*
 * Extends BaseDao for NumAutorizacionAgenteNavieroSatDto with write operations: store a single
 * entry or delete one entry by its string key.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.NumAutorizacionAgenteNavieroSatDto;

public interface NumAutorizacionAgenteNavieroSatRepository extends BaseDao<NumAutorizacionAgenteNavieroSatDto> {
  void save(
      NumAutorizacionAgenteNavieroSatDto code
  );

  void deleteByKey(String key);
}
