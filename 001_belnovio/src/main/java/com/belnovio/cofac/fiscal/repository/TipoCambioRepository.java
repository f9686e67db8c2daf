package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.TipoCambioDto;

import java.time.LocalDate;

/**
 * Declares no save of its own, unlike the other fiscal repositories here.
 */
public interface TipoCambioRepository extends BaseDao<TipoCambioDto> {
  int resolveId(TipoCambioDto dto);

  void deleteById(int id);

  int countBetween(
      LocalDate fromDate,
      LocalDate toDate
  );
}
