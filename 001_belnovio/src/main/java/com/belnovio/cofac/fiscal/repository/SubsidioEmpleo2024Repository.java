package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleo2024Dto;

/**
 * Deletes go by int id, not by dto, so callers need the id first.
 */
public interface SubsidioEmpleo2024Repository extends BaseDao<SubsidioEmpleo2024Dto> {
  int resolveId(SubsidioEmpleo2024Dto dto);

  void save(SubsidioEmpleo2024Dto dto);

  void deleteById(int id);
}
