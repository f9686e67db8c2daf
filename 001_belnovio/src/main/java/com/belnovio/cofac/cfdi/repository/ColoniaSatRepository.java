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
   * Takes a code and a parent code together; this repository declares no delete.
   */
  void loadByCodes(
      String code,
      String parentCode
  );
}
