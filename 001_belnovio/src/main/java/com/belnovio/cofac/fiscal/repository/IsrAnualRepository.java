package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;

/**
 * Deletes go by int id, not by dto, so callers need the id first.
 */
public interface IsrAnualRepository extends BaseDao<IsrAnualDto> {

  int resolveId(IsrAnualDto dto);

  void save(IsrAnualDto dto);

  void deleteById(int id);
}
