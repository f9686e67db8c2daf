package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;

import java.time.LocalDate;

public interface DiaFestivoRepository extends BaseDao<DiaFestivoDto> {
  int resolveId(DiaFestivoDto day);

  void save(
      DiaFestivoDto diaFestivoDto
  );

  void deleteById(int id);

  /**
   * Removes by date range; single rows are deleted by int id instead.
   */
  void removeBetween(
      LocalDate beginDate,
      LocalDate endDate
  );

}
