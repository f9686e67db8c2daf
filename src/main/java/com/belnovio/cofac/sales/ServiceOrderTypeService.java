/*
 * Declares storage operations for service order types: create, update and remove by id, plus
 * filtered counting, paging and single lookup, with the generic count, findPage and findOne
 * defaults delegating to the type-specific methods.
 */
package com.belnovio.cofac.sales;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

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

    int countServiceTypes(List<Filter> filters);

    List<TipoOrdenServicioDto> listServiceTypes(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    TipoOrdenServicioDto findServiceType(List<Filter> filters);

    default int count(List<Filter> filters) {
        return countServiceTypes(filters);
    }

    /**
     * Passes pageSize and pageNumber to listServiceTypes in the order it declares them, so the
     * page size comes first and no reordering happens here.
     */
    default List<TipoOrdenServicioDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return listServiceTypes(filters, orders, pageSize, pageNumber);
    }

    default TipoOrdenServicioDto findOne(List<Filter> filters) {
        return findServiceType(filters);
    }
}
