package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.UmiDto;

import java.util.Date;

/**
 * Declares no resolveId; the only lookup declared here is by java.util.Date.
 */
public interface UmiRepository extends BaseDao<UmiDto> {
  void save(UmiDto dto);

  void deleteById(int id);

  UmiDto findOnDate(
      Date forDate
  );

}
