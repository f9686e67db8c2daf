/*
 * Declares the catalog service for trailer-subtype DTOs, adding a bulk insert, a single insert and
 * a lookup by key string to BaseDtoService.
 */
package com.belnovio.cofac.catalog.api;

import com.belnovio.cofac.data.service.base.BaseDtoService;
import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;

import java.util.List;

public interface TrailerSubtypeCatalog extends BaseDtoService<SubtipoRemolqueSatDto> {


  /**
   * Bulk form of insert, which takes a whole list of DTOs in one call.
   */
  void insertAll(List<SubtipoRemolqueSatDto> collection);

  public abstract void insert(SubtipoRemolqueSatDto modelo);

  public abstract void findByKey(String clave);
}
