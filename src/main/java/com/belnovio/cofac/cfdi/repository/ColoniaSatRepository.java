package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;

import java.util.List;

public interface ColoniaSatRepository extends BaseDao<ColoniaSatDto> {
  void saveAll(
      List<ColoniaSatDto> codes
  );

  void save(
      ColoniaSatDto code
  );

  /**
   * Deletes the colonia of the code within its postal code.
   */
  void deleteByKey(
      String code,
      String parentCode
  );
}
