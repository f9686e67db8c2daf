/*
 * Declares the catalog service for weight-unit DTOs, adding a bulk insert, a single insert and a
 * lookup by key to BaseDtoService.
 */
package com.belnovio.cofac.catalog.api;

import com.belnovio.cofac.data.service.base.BaseDtoService;
import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;

import java.util.List;

public interface WeightUnitCatalog extends BaseDtoService<UnidadPesoSatDto> {


  /**
   * Takes a whole list at once instead of one DTO per insert call.
   */
  void insertAll(List<UnidadPesoSatDto> collection);

  public abstract void insert(UnidadPesoSatDto modelo);

  public abstract void findByKey(String clave);
}
