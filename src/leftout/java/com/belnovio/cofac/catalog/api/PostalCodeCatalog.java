/*
 * Declares the catalog service for postal-code DTOs, adding a single-record insert and a lookup by
 * key string to the inherited BaseDtoService operations.
 */
package com.belnovio.cofac.catalog.api;

import com.belnovio.cofac.data.service.base.BaseDtoService;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;

public interface PostalCodeCatalog extends BaseDtoService<CodigoPostalSatDto> {

  public abstract void insert(CodigoPostalSatDto modelo);

  public abstract void findByKey(String clave);
}
