/*
 * Declares the catalog service for unit-of-measure DTOs, adding a single-record insert and a
 * lookup by key string to BaseDtoService.
 */
package com.belnovio.cofac.catalog.api;

import com.belnovio.cofac.data.service.base.BaseDtoService;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;

public interface UnitOfMeasureCatalog extends BaseDtoService<UnidadMedidaSatDto> {

  public abstract void insert(UnidadMedidaSatDto modelo);

  public abstract void findByKey(String clave);
}
