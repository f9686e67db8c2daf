/*
 * Two parallel paged queries over received CFDIs, one for line items and one for taxes, sharing
 * the Filter and Order model with a page size and a page number.
 */
package com.belnovio.cofac.dao.api.main;

import com.belnovio.cofac.dto.fetcher.ImpuestoEgresoFetcherDto;
import com.belnovio.cofac.dto.fetcher.PartidaEgresoFetcherDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

/**
 * Pages over the lines and the taxes of received CFDIs (egresos), each row with its egreso's id
 * and date.
 */
public interface ExpenseFetcherDao {

	List<PartidaEgresoFetcherDto> findPartidas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

	List<ImpuestoEgresoFetcherDto> findImpuestos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);
}
