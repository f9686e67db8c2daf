package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.InpcDto;

import java.time.LocalDate;
import java.time.YearMonth;

/**
 * Declares no resolveId, unlike most fiscal repositories here.
 */
public interface InpcRepository extends BaseDao<InpcDto> {
  void save(InpcDto dto);

  void deleteById(int id);

  InpcDto findByDate(
      LocalDate findDate
  );

  /**
   * Looks up by whole month through YearMonth rather than by a single day.
   */
  InpcDto findByMonth(
      YearMonth period
  );

  int countBetween(
      LocalDate fromDate,
      LocalDate toDate
  );

}
