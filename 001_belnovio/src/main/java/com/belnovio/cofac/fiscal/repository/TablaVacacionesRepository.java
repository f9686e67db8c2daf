package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;

import java.util.List;
import java.util.Map;

public interface TablaVacacionesRepository extends BaseDao<TablaVacacionesDto> {
  int resolveId(TablaVacacionesDto element);

  void save(TablaVacacionesDto element);

  void deleteById(int id);

  List<String> listNames();

  /**
   * Two-level map keyed first by String, then by Integer; a lookup needs both keys.
   */
  Map<String, Map<Integer, TablaVacacionesDto>> indexByYear();
}
