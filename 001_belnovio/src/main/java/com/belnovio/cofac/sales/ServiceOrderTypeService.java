package com.belnovio.cofac.sales;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;

/**
 * Administra tipos de orden de servicio.
 */
public interface ServiceOrderTypeService extends BaseDao<TipoOrdenServicioDto> {

    /**
     * Insert and update take the whole DTO; removal takes only the id.
     */
    int insertServiceOrderType(TipoOrdenServicioDto dto);

    void updateServiceOrderType(TipoOrdenServicioDto dto);

    void removeServiceOrderType(int id);
}
