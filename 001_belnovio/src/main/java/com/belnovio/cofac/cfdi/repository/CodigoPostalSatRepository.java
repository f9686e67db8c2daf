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
   * Gives an int count for one code without loading the entry.
   */
  int countByCode(
      String code
  );
}
