package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;

import java.util.List;

public interface CodigoPostalSatRepository extends BaseDao<CodigoPostalSatDto> {
  void saveAll(
      List<CodigoPostalSatDto> codes
  );

  void save(
      CodigoPostalSatDto code
  );

  void deleteByKey(
      String code
  );

  /**
   * Gives the border-zone stimulus (eff: 0 none, 1 north, 2 south) of one code without loading
   * the entry; 0 when the code is not in the catalog.
   */
  int countByCode(
      String code
  );
}
