package com.belnovio.cofac.dao.api.main;

import com.belnovio.cofac.dto.fetcher.ImpuestoEgresoFetcherDto;
import com.belnovio.cofac.dto.fetcher.PartidaEgresoFetcherDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

/**
 * Reads the line items and the taxes of the company's expense documents.
 */
public interface ExpenseFetcherDao {

	List<PartidaEgresoFetcherDto> findPartidas(List<Filter> filters, List<Order> orders, int pageSize, int pageIndex);

	List<ImpuestoEgresoFetcherDto> findImpuestos(List<Filter> filters, List<Order> orders, int pageSize, int pageIndex);
}
