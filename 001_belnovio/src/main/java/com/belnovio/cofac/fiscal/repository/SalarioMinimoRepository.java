package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;

public interface SalarioMinimoRepository extends BaseDao<SalarioMinimoDto> {
  int resolveId(SalarioMinimoDto dto);

  void save(SalarioMinimoDto dto);

  void deleteById(int id);

  /**
   * The amount is looked up by state code and date.
   */
  BigDecimal getAmountOnDate(
      String stateCode,
      Date forDate
  );

  /**
   * Takes the same inputs as getAmountOnDate, with a LocalDate instead of java.util.Date.
   */
  BigDecimal getAmountOnLocalDate(
      String stateCode,
      LocalDate forDate
  );
}
