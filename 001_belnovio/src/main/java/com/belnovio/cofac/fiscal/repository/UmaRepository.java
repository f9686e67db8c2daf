package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.UmaDto;

import java.time.LocalDate;
import java.util.Date;

public interface UmaRepository extends BaseDao<UmaDto> {
  void save(UmaDto dto);

  void deleteById(int id);

  /**
   * findOnDate takes java.util.Date and findOn takes LocalDate.
   */
  UmaDto findOnDate(Date forDate);

  UmaDto findOn(LocalDate inDate);
}
