package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;

/**
 * Deletes go by int id, not by dto, so callers need the id first.
 */
public interface SubsidioEmpleoRepository extends BaseDao<SubsidioEmpleoDto> {
  int resolveId(SubsidioEmpleoDto dto);

  void save(SubsidioEmpleoDto dto);

  void deleteById(int id);
}
