/*
 * Declares the catalog service for grouping-code DTOs, adding nothing beyond the operations
 * inherited from BaseDtoService.
 */
package com.belnovio.cofac.catalog.api;

import com.belnovio.cofac.data.service.base.BaseDtoService;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;

public interface GroupingCodeCatalog extends BaseDtoService<CodigoAgrupadorSatDto> {

}
