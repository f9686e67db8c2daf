package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;

/**
 * Deletes go by int id, not by dto, so callers need the id first.
 */
public interface IsrRetencionesRepository extends BaseDao<IsrRetencionesDto> {

  int resolveId(IsrRetencionesDto dto);

  void save(IsrRetencionesDto dto);

  void deleteById(int id);
}
