package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.IsrProvisionesDto;

/**
 * Deletes go by int id, not by dto, so callers need the id first.
 */
public interface IsrProvisionesRepository extends BaseDao<IsrProvisionesDto> {
  int resolveId(IsrProvisionesDto dto);

  void save(IsrProvisionesDto dto);

  void deleteById(int id);
}
