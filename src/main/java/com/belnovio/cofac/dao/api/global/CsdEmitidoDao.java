package com.belnovio.cofac.dao.api.global;

import com.belnovio.cofac.dto.global.CsdEmitidoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

import org.apache.commons.collections.Closure;

/**
 * The issued CSD certificates of the tax authority's list, keyed by serie.
 */
public interface CsdEmitidoDao {

    /**
     * Inserts the certificates in list order; the closure gets the count inserted so far.
     */
    void insertAll(List<CsdEmitidoDto> dtos, Closure closure);

    int count(List<Filter> filters);

    List<CsdEmitidoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    CsdEmitidoDto findBySerie(String serie);
}
